/*
 * Checks that drawing the car overlay with a negative distance gives a circle of radius zero and
 * centres the marker on the car's pixel.
 */
package se.welrenex.myev.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.welrenex.myev.R;

@RunWith(RobolectricTestRunner.class)
public class CarLocationOverlayTest {

	@Test
	public void negativeDistanceDrawsZeroRadiusAndMarkerCentredOnCar() {
		GeoPoint car = new GeoPoint(59330000, 18060000);
		MapView map = new MapView(RuntimeEnvironment.getApplication(), null);
		// A 400 by 300 layout puts the map centre, where animateTo places the car, at pixel (200,
		// 150) in MapView's projection.
		map.layout(0, 0, 400, 300);
		map.getController().setZoom(15);
		map.getController().animateTo(car);
		Drawable marker = RuntimeEnvironment.getApplication().getResources().getDrawable(R.drawable.map_marker);
		// Starts at -1, so the zero check fails if drawCircle is never called.
		final float[] radius = {-1};
		Canvas canvas = new Canvas() {
			@Override
			public void drawCircle(float cx, float cy, float r, Paint paint) {
				radius[0] = r;
			}
		};
		new CarLocationOverlay(marker, car, -500).draw(canvas, map, false);
		assertEquals(0f, radius[0], 0f);
		assertEquals(200, marker.getBounds().centerX());
		assertEquals(150, marker.getBounds().centerY());
	}
}
