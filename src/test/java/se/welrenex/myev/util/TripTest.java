/*
 * Checks Trip's formatting of times, duration, month, day and energy per distance, and the
 * placeholders it gives when a date fails to parse.
 */
package se.welrenex.myev.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.junit.Test;

public class TripTest {

	@Test
	public void twentyFourHourTimesAcrossNoonWholeMinutesAndEnergyPer100Km() {
		Trip trip = new Trip("2026-12-01T11:50:00", "2026-12-01T12:10:50", 12, 0.4, 80, new ArrayList<Trace>());
		assertEquals("11:50", trip.getFormattedStart());
		assertEquals("12:10", trip.getFormattedStop());
		// 11:50:00 to 12:10:50 is 20 minutes 50 seconds; only whole minutes count, so 20.
		assertEquals(20, trip.getFormattedDeltaTime());
		// 15.0 = 12 / 80 * 100.
		assertEquals(15.0, trip.getEnerPerDist(), 1e-9);
		assertEquals("dec", trip.getMonth());
		assertEquals("1", trip.getDay());
	}

	@Test
	public void datesThatFailToParseGiveQuestionMarks() {
		// Only the start is unparsable, yet the stop also shows "?".
		Trip trip = new Trip("yesterday", "2026-12-01T15:35:00", 12, 0.4, 80, new ArrayList<Trace>());
		assertEquals("?", trip.getMonth());
		assertEquals("?", trip.getDay());
		assertEquals("?", trip.getFormattedStart());
		assertEquals("?", trip.getFormattedStop());
		assertEquals(0, trip.getFormattedDeltaTime());
		assertNull(trip.getEnerPerDist());
	}
}
