/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves: a plain
 * map with a centre, a zoom and overlays, drawn through a simple projection; no tiles are fetched.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
