/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves: a plain
 * map with a centre, a zoom and overlays, drawn through a simple projection; no tiles are fetched.
 */
package com.google.android.maps;

import android.content.Context;

/** Draws nothing: the stand-in map follows no location of its own. */
public class MyLocationOverlay extends Overlay {
	public MyLocationOverlay(Context context, MapView mapView) {
	}

	public boolean enableMyLocation() {
		return false;
	}
}
