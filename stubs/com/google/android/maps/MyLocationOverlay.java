// Stand-in for com.google.android.maps.MyLocationOverlay (Google Maps add-on for Android, not
// served by any Maven registry): follows GPS fixes while enabled and draws a dot at the last one.
// The compass is only a flag (no sensor).
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/** Shows the device's position on a MapView. */
public class MyLocationOverlay extends Overlay implements LocationListener {
	private final Context context;
	private final MapView mapView;
	private GeoPoint myLocation;
	private boolean locationEnabled;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MyLocationOverlay(Context context, MapView mapView) {
		this.context = context;
		this.mapView = mapView;
		paint.setARGB(200, 30, 90, 255);
	}

	public synchronized boolean enableMyLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, this);
			locationEnabled = true;
		} catch (RuntimeException e) {
			locationEnabled = false;
		}
		return locationEnabled;
	}

	public synchronized void disableMyLocation() {
		((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		locationEnabled = false;
	}

	/** No compass here: the stand-in accepts the request. */
	public boolean enableCompass() {
		return true;
	}

	public void disableCompass() {
	}

	public boolean isMyLocationEnabled() {
		return locationEnabled;
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Only a dot is drawn; the real overlay also draws a circle for the fix's accuracy.
		if (locationEnabled && myLocation != null) {
			Point p = mapView.getProjection().toPixels(myLocation, null);
			canvas.drawCircle(p.x, p.y, 8, paint);
		}
	}

	public void onLocationChanged(Location location) {
		myLocation = new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6));
		mapView.postInvalidate();
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
