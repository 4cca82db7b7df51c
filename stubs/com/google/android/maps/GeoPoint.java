// Stand-in for com.google.android.maps.GeoPoint (Google Maps add-on for Android, not served by any
// Maven registry): only what MarkerOverlay, MapWrapper and the MapView stand-in use.
package com.google.android.maps;

/** A latitude/longitude pair in microdegrees. */
public class GeoPoint {
	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}

	public boolean equals(Object o) {
		return o instanceof GeoPoint && ((GeoPoint) o).latitudeE6 == latitudeE6 && ((GeoPoint) o).longitudeE6 == longitudeE6;
	}

	public int hashCode() {
		return latitudeE6 * 31 + longitudeE6;
	}
}
