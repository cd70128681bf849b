/*
 * Checks StatsTab's totals and trip list, where each row's bar weight is the trip's distance
 * divided by the longest trip's. Clicking a row starts TripMap, whose detail texts are checked. A
 * rate that is not a number makes the cost "--". The trip map must centre on the first point and
 * draw the trace through the projection, and a trip without points gets no overlay. openTrip and
 * barWeight are shared helpers.
 */
package se.welrenex.myev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.welrenex.myev.SignedIn.text;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.welrenex.myev.util.TraceOverlay;
import se.welrenex.stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class StatsTabTest {

	@Test
	public void listsTripsAndOpensTripDetails() throws Exception {
		StatsTab stats = (StatsTab) Host.openTab(SignedIn.withCarData(), "stats").get();
		assertEquals("12345.6 km", text(stats, R.id.textValTotDist));
		assertEquals("210.5 km", text(stats, R.id.textValLastWeekDist));
		ListView list = stats.getListView();
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("dec", text(first.findViewById(R.id.month)));
		assertEquals("1", text(first.findViewById(R.id.day)));
		assertEquals("80 km", text(first.findViewById(R.id.distanceText)));
		assertEquals(0.4f, barWeight(first), 1e-6);
		// Measured at an exact width of 480 so the bar's share of its parent's width can be
		// compared with the weight. At a weight of 0.4 the expected share is 0.4, allowing 0.01.
		first.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		View bar = first.findViewById(R.id.distancebar);
		assertTrue(bar.getMeasuredHeight() > 0);
		assertEquals(0.4, bar.getMeasuredWidth()
				/ (double) ((View) bar.getParent()).getMeasuredWidth(), 0.01);
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("200 km", text(second.findViewById(R.id.distanceText)));
		assertEquals(1f, barWeight(second), 1e-6);

		TripMap trip = openTrip(stats, 0);
		assertEquals("ABC 123", text(trip, R.id.regNrTopBar));
		// 08:05 to 09:35 is 90 minutes.
		assertEquals("08:05-09:35 (90 min)", text(trip, R.id.tripTime));
		assertEquals("80 km", text(trip, R.id.distanceValue));
		assertEquals("12.0 kWh", text(trip, R.id.energyValue));
		// 12.0 kWh over 80 km is 0.15, and 15.0 is that value times 100.
		assertEquals("15.0", text(trip, R.id.enerPerDist));
		assertEquals("40.0", text(trip, R.id.pob));
		assertEquals("15.00", text(trip, R.id.cost));
		// The stored currency "sek" shows upper-cased.
		assertEquals("SEK", text(trip, R.id.labelcost));
	}

	@Test
	public void tripCostIsUnknownWhenTheRateIsNoNumber() throws Exception {
		StatsTab stats = (StatsTab) Host.openTab(SignedIn.withCarData(), "stats").get();
		// "cheap" cannot be read as a number, so the cost must be "--".
		SignedIn.settings().edit().putString("ratepref", "cheap").commit();
		assertEquals("--", text(openTrip(stats, 1), R.id.cost));
	}

	@Test
	public void tripMapDrawsTheTraceAndCentresOnItsStart() throws Exception {
		StatsTab stats = (StatsTab) Host.openTab(SignedIn.withCarData(), "stats").get();
		MapView route = (MapView) openTrip(stats, 0).findViewById(R.id.tripmapview);
		assertEquals(59330000, route.getMapCenter().getLatitudeE6());
		assertEquals(18060000, route.getMapCenter().getLongitudeE6());
		// Gives the map a 400 by 300 size so the projection has pixels. Its centre, (200, 150), is
		// the first trace point.
		route.layout(0, 0, 400, 300);
		final List<Point> ends = new ArrayList<Point>();
		// Records each line's two ends. Three points give two lines and four ends, and ends 1 and
		// 2 match because the second line starts where the first stopped.
		Canvas canvas = new Canvas() {
			@Override
			public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
				ends.add(new Point((int) startX, (int) startY));
				ends.add(new Point((int) stopX, (int) stopY));
			}
		};
		TraceOverlay trace = (TraceOverlay) route.getOverlays().get(0);
		trace.draw(canvas, route, false);
		Projection projection = route.getProjection();
		assertEquals(4, ends.size());
		assertEquals(new Point(200, 150), ends.get(0));
		assertEquals(ends.get(1), ends.get(2));
		// The last end must be the projected last point.
		assertEquals(projection.toPixels(new GeoPoint(59360000, 18100000), null), ends.get(3));

		// Trip 1 has no trace, so its map has no overlay.
		MapView none = (MapView) openTrip(stats, 1).findViewById(R.id.tripmapview);
		assertTrue(none.getOverlays().isEmpty());
	}

	/**
	 * The item click only records a started intent, so TripMap is built from that intent.
	 */
	static TripMap openTrip(StatsTab stats, int position) {
		shadowOf(stats.getListView()).performItemClick(position);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TripMap.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(TripMap.class, started).setup().get();
	}

	/**
	 * Reads the weight from the bar's LinearLayout parameters, not from its measured size.
	 */
	private static float barWeight(View row) {
		return ((LinearLayout.LayoutParams) row.findViewById(R.id.distancebar).getLayoutParams()).weight;
	}
}
