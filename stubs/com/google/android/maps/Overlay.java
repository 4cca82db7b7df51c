// Stand-in for com.google.android.maps.Overlay (Google Maps add-on for Android, not served by any
// Maven registry): only what MarkerOverlay and MyLocationOverlay use.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;

/** Something drawn over a MapView that may react to taps. */
public abstract class Overlay {
	/** An overlay that can snap a touch point to one of its items. */
	public interface Snappable {
		boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView);
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
