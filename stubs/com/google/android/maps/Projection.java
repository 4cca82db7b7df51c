// Stand-in for com.google.android.maps.Projection (Google Maps add-on for Android, not served by any
// Maven registry): Web-Mercator pixel math of the MapView stand-in (256-pixel tiles).
package com.google.android.maps;

import android.graphics.Point;

/** Converts between geographic points and pixels of a MapView. */
public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	static double worldSize(int zoom) {
		return 256.0 * Math.pow(2, zoom);
	}

	static double worldX(double lonDeg, int zoom) {
		return (lonDeg + 180.0) / 360.0 * worldSize(zoom);
	}

	static double worldY(double latDeg, int zoom) {
		double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latDeg)));
		return (1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0 * worldSize(zoom);
	}

	/** Pixel position of a point in the view; a new Point if out is null. */
	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) out = new Point();
		GeoPoint c = mapView.getMapCenter();
		int zoom = mapView.getZoomLevel();
		double x = worldX(in.getLongitudeE6() / 1e6, zoom) - worldX(c.getLongitudeE6() / 1e6, zoom) + mapView.getWidth() / 2.0;
		double y = worldY(in.getLatitudeE6() / 1e6, zoom) - worldY(c.getLatitudeE6() / 1e6, zoom) + mapView.getHeight() / 2.0;
		out.set((int) Math.round(x), (int) Math.round(y));
		return out;
	}

	/** Geographic point at the given view pixel. */
	public GeoPoint fromPixels(int x, int y) {
		GeoPoint c = mapView.getMapCenter();
		int zoom = mapView.getZoomLevel();
		double size = worldSize(zoom);
		double wx = worldX(c.getLongitudeE6() / 1e6, zoom) + x - mapView.getWidth() / 2.0;
		double wy = worldY(c.getLatitudeE6() / 1e6, zoom) + y - mapView.getHeight() / 2.0;
		double lon = wx / size * 360.0 - 180.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * wy / size))));
		return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
	}
}
