/*
 * Checks that HomeTab fills its status texts from the "SPMyEV" car data and that tapping the
 * battery image cycles the battery text. While charging, the text goes through four states and
 * returns to range. When not charging, it toggles between range and percent. Later commits with a
 * new last_updated must refresh the alarm text on an open tab.
 */
package se.welrenex.myev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.welrenex.myev.SignedIn.text;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.welrenex.stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

	@Test
	public void showsCarStateAndCyclesBatteryWhileCharging() throws Exception {
		HomeTab home = (HomeTab) Host.openTab(SignedIn.withCarData(), "home").get();
		assertTrue(text(home, R.id.textLastUpdated).startsWith("Updated "));
		assertEquals("Locked", text(home, R.id.textLockedStatus));
		assertEquals("On", text(home, R.id.textAlarmStatus));
		assertEquals("20\u2103", text(home, R.id.textTempStatus));
		assertEquals("4\u2103", text(home, R.id.textTempOutside));
		assertEquals("46 km", text(home, R.id.textBatteryStatus));

		// While charging, the cycle order is range, percent, charged time, charging current, then
		// range again.
		View battery = home.findViewById(R.id.ImageBattery);
		battery.performClick();
		assertEquals("62%", text(home, R.id.textBatteryStatus));
		battery.performClick();
		assertTrue(text(home, R.id.textBatteryStatus).startsWith("Charged "));
		battery.performClick();
		assertEquals("Charging at 16 A", text(home, R.id.textBatteryStatus));
		battery.performClick();
		assertEquals("46 km", text(home, R.id.textBatteryStatus));
	}

	@Test
	public void alarmModesAndBatteryCycleWhenNotCharging() throws Exception {
		// Worked values: a level of 0.99 shows as "100%", a range of -500 shows as "0 km", and
		// charge_mode 0 gives the two-state cycle.
		SignedIn.carData().edit().putInt("alarm_mode", 1).putFloat("battery_level", 0.99f)
				.putFloat("distance_to_empty", -500).putInt("charge_mode", 0).commit();
		// Started directly rather than through the tab host. The preferences are already
		// committed, so the first draw reads them.
		HomeTab home = Robolectric.setupActivity(HomeTab.class);
		assertEquals("Off", text(home, R.id.textAlarmStatus));
		assertEquals("0 km", text(home, R.id.textBatteryStatus));
		home.findViewById(R.id.ImageBattery).performClick();
		assertEquals("100%", text(home, R.id.textBatteryStatus));
		home.findViewById(R.id.ImageBattery).performClick();
		assertEquals("0 km", text(home, R.id.textBatteryStatus));

		// last_updated changes along with alarm_mode. Mode 2 must show "Triggered" and mode 5 the
		// placeholder "--".
		SignedIn.carData().edit().putInt("alarm_mode", 2).putLong("last_updated", 1).commit();
		assertTrue(Host.idleUntil(() -> "Triggered".equals(text(home, R.id.textAlarmStatus))));
		SignedIn.carData().edit().putInt("alarm_mode", 5).putLong("last_updated", 2).commit();
		assertTrue(Host.idleUntil(() -> "--".equals(text(home, R.id.textAlarmStatus))));
	}
}
