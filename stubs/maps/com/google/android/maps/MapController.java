/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves: a plain
 * map with a centre, a zoom and overlays, drawn through a simple projection; no tiles are fetched.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		mapView.zoom = zoomLevel;
		mapView.invalidate();
		return zoomLevel;
	}

	/**
	 * Moves at once, where the add-on pans smoothly.
	 */
	public void animateTo(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}
}
