// Stand-in for com.google.android.maps.MapController (Google Maps add-on for Android, not served by
// any Maven registry): moves the centre and zoom of the MapView stand-in (no animation).
package com.google.android.maps;

/** Moves and zooms a MapView. */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.postInvalidate();
	}

	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(1, Math.min(21, zoomLevel));
		mapView.postInvalidate();
		return mapView.zoom;
	}
}
