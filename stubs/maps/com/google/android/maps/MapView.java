/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves: a plain
 * map with a centre, a zoom and overlays, drawn through a simple projection; no tiles are fetched.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public void setSatellite(boolean on) {
	}

	public void setStreetView(boolean on) {
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	/** Plain equirectangular projection: 256 pixels span the world at zoom 0, doubling per level. */
	public Projection getProjection() {
		// The add-on projects with Mercator, so points off the centre's latitude land elsewhere
		// than here.
		final double pixelsPerE6 = 256 * Math.pow(2, zoom) / 360e6;
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				Point p = out != null ? out : new Point();
				p.x = getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - center.getLongitudeE6()) * pixelsPerE6);
				p.y = getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - center.getLatitudeE6()) * pixelsPerE6);
				return p;
			}
		};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
	}
}
