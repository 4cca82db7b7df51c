// Stand-in for com.google.android.maps.MapView (Google Maps add-on for Android, not served by any
// Maven registry): a ViewGroup with a centre and zoom level, Mercator projection, overlays drawn in
// order and tapped top-first. It renders no map tiles.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** A map view without tiles. */
public class MapView extends ViewGroup {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);

	public MapView(Context context, String apiKey) {
		super(context);
		setWillNotDraw(false);
		setClickable(true);
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	protected void onDraw(Canvas canvas) {
		for (Overlay o : new ArrayList<Overlay>(overlays)) {
			// Only the non-shadow pass is drawn; the real MapView first calls draw with shadow
			// true.
			o.draw(canvas, this, false);
		}
	}

	/**
	 * Drags never pan here, unlike the real MapView.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = projection.fromPixels((int) event.getX(), (int) event.getY());
			for (int n = overlays.size() - 1; n >= 0; n--) {
				if (overlays.get(n).onTap(p, this)) {
					invalidate();
					return true;
				}
			}
			invalidate();
		}
		return true;
	}
}
