/*
 * Hosts a map view for script code and applies script calls to it. The constructor stacks the
 * marker overlay under the device-location overlay and, when given a centre, positions the map at
 * once. callScript changes the markers, the selection or the view, and then always requests a
 * redraw through postInvalidate, which works from any thread. Turning location display on or off
 * is queued onto the UI thread through post.
 */
package com.jallador.m2active.client.android.hal;

import android.content.Context;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.jallador.m2active.client.controls.map.Coordinate;
import com.jallador.m2active.client.controls.map.POI;

/**
 * Peer of a script MapView: a map with the POI markers (MarkerOverlay) and the device's position
 * (MyLocationOverlay). Script calls: addPOI, removePOI, selectPOI, deselectPOI, moveTo(center,
 * radius in metres), showCurrentLocation(Boolean), currentLocationImage(String).
 */
public class MapWrapper extends ViewWrapper {

	MyLocationOverlay locationOverlay;
	final MarkerOverlay markers = new MarkerOverlay();

	public MapWrapper(Context context, Coordinate center, Double radius, String apiKey) {
		super(new MapView(context, apiKey));
		MapView map = (MapView) view;
		locationOverlay = new MyLocationOverlay(context, map);
		// Overlays draw in list order, so the location overlay, added second, is drawn above the
		// markers.
		map.getOverlays().add(markers);
		map.getOverlays().add(locationOverlay);
		if (center != null) {
			moveTo(center, radius);
		}
	}

	private static GeoPoint geoPoint(Coordinate c) {
		// GeoPoint takes whole microdegrees, and the cast truncates toward zero: 52.5000009
		// becomes 52500000.
		return new GeoPoint((int) (c.latitude * 1e6), (int) (c.longitude * 1e6));
	}

	/** Centres the map and picks the zoom at which 2 × radius metres fit the smaller side. */
	private void moveTo(Coordinate center, Double radius) {
		MapView map = (MapView) view;
		map.getController().setCenter(geoPoint(center));
		// A null or non-positive radius only recentres the map and leaves the zoom as it was.
		if (radius != null && radius.doubleValue() > 0) {
			int side = Math.min(map.getWidth(), map.getHeight());
			// A view that has not been laid out yet reports size 0, so a 256-pixel side is assumed
			// in that case.
			if (side <= 0) side = 256;
			double metresPerPixelAtZoom0 = 156543.03392 * Math.cos(Math.toRadians(center.latitude));
			// Example at latitude 0 with a 512-pixel side and radius 1000: 156543.03392 × 512 /
			// 2000 ≈ 40075, and log2 of that is about 15.29.
			double zoom = Math.log(metresPerPixelAtZoom0 * side / (2 * radius.doubleValue())) / Math.log(2);
			// Flooring picks the next wider zoom, 15 in the example, so the whole circle stays in
			// view.
			map.getController().setZoom((int) Math.floor(zoom));
		}
	}

	public Object callScript(String function, Object[] args) {
		MapView map = (MapView) view;
		if ("addPOI".equals(function)) {
			// args[0] must be a POI; any other type fails the cast.
			markers.addMarker((POI) args[0]);
		} else if ("removePOI".equals(function)) {
			markers.removeMarker((POI) args[0]);
		} else if ("selectPOI".equals(function)) {
			POI poi = (POI) args[0];
			markers.selectedMarker = poi;
			map.getController().animateTo(geoPoint(poi.position));
		} else if ("deselectPOI".equals(function)) {
			// The comparison is by reference, so deselecting a POI that is not the selected one
			// changes nothing.
			if (markers.selectedMarker == args[0]) {
				markers.selectedMarker = null;
			}
		} else if ("moveTo".equals(function)) {
			moveTo((Coordinate) args[0], (Double) args[1]);
		} else if ("showCurrentLocation".equals(function)) {
			// The cast gives the conditional one common type, so either task can be passed to
			// post.
			post(((Boolean) args[0]).booleanValue() ? (Runnable) new EnableLocationTask(this) : new DisableLocationTask(this));
		}
		// currentLocationImage: the location overlay draws its own marker.
		map.postInvalidate();
		return null;
	}
}
