/*
 * Draws the car's position on a map as a centred marker inside a circle whose pixel radius matches
 * a distance in meters, so the circle scales with zoom. draw reads the current location on every
 * call, and a null location skips both the marker and the circle.
 */
package se.welrenex.myev.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

public class CarLocationOverlay extends Overlay {
	private GeoPoint carLocation;
	private Drawable marker;
	/** GPS accuracy in meters **/
	private float dist;
	private int markerWidth;
	
	private int markerHeight;
	public CarLocationOverlay(Drawable marker, GeoPoint gp, float dist) {
		super();
		this.carLocation = gp;
		this.marker = marker;
		this.dist = dist;
		markerWidth = marker.getIntrinsicWidth();
		markerHeight = marker.getIntrinsicHeight();
	}

	public GeoPoint getCarLocation() {
		return carLocation;
	}

	public void setCarLocation(GeoPoint gp) {
		this.carLocation = gp;
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (carLocation!=null) {
			Projection projection = mapView.getProjection();
			Point center = new Point();
			projection.toPixels(carLocation, center);

			// calculate accuracy circle radius
			float[] result = new float[1];
			int latitude = carLocation.getLatitudeE6();
			int longitude = carLocation.getLongitudeE6();
			// Gives the meters spanned by one degree of longitude at this latitude, about 55,800 m
			// at 60 degrees.
			Location.distanceBetween(latitude/1E6,longitude/1E6,latitude/1E6,longitude/1E6+1,result);
			float longitudeLineDistance = result[0];
			Point left = new Point(center);
			float d = (float) (dist * 1E6);
			if (d<0) {
				d = 0;
			}
			// d is meters times 1E6, so dividing by meters per degree gives an E6 longitude
			// offset. For example, 50 m at 60 degrees gives roughly 900 units west, and the pixel
			// gap to that point is the radius.
			GeoPoint leftGeo = new GeoPoint(latitude,(int)(longitude-d/longitudeLineDistance));
			projection.toPixels(leftGeo, left);
			int radius = center.x - left.x;

			Paint accuracyPaint = new Paint();
			accuracyPaint.setAntiAlias(true);
			accuracyPaint.setColor(0xFF6666FF);
			accuracyPaint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(center.x, center.y, radius, accuracyPaint);
			accuracyPaint.setColor(0x186666FF);
			accuracyPaint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(center.x, center.y, radius, accuracyPaint);
			marker.setBounds(center.x-markerWidth/2, center.y-markerHeight/2, center.x + markerWidth/2, center.y + markerHeight/2);
			marker.draw(canvas);			
		}
		super.draw(canvas, mapView, shadow);
	}


	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		// Returning false leaves the tap to other overlays and the map.
		return false;
	}	

}
