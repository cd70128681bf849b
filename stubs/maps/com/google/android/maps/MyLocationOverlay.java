/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves: a plain
 * map with a centre, a zoom and overlays, drawn through a simple projection; no tiles are fetched.
 */
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/** Listens to the GPS while enabled; the stand-in map draws no dot for it. */
public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager locationManager;

	public MyLocationOverlay(Context context, MapView mapView) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean enableMyLocation() {
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		// Always true; the add-on returns false with no provider.
		return true;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	public void onLocationChanged(Location location) {
	}
}
