/*
 * Joins a list of map points with straight segments in list order, converting each point to screen
 * pixels through the map view's projection at every draw, so the line follows pans and zooms. The
 * list is kept by reference from the constructor.
 */
package se.welrenex.myev.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;

/**
 * Draws a trip's route: its points joined in order through the map's projection.
 */
public class TraceOverlay extends Overlay {
	private ArrayList<GeoPoint> points;

	public TraceOverlay(ArrayList<GeoPoint> points) {
		super();
		this.points = points;
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection projection = mapView.getProjection();
		Paint routePaint = new Paint();
		routePaint.setAntiAlias(true);
		routePaint.setColor(0xFF1E88E5);
		routePaint.setStrokeWidth(4);
		// Each segment starts where the last one ended, so n points give n-1 lines. For example, 3
		// points draw 2 lines.
		Point from = projection.toPixels(points.get(0), null);
		for (int i = 1; i < points.size(); i++) {
			Point to = projection.toPixels(points.get(i), null);
			canvas.drawLine(from.x, from.y, to.x, to.y, routePaint);
			from = to;
		}
		super.draw(canvas, mapView, shadow);
	}
}
