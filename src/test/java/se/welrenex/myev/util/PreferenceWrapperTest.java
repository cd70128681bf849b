/*
 * Checks PreferenceWrapper on two Robolectric preference files: an error text given in place of a
 * car list leaves the stored list alone, and car data lacking a key is not written at all.
 */
package se.welrenex.myev.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceWrapperTest {

	/**
	 * Robolectric gives each test a fresh application, so both files start empty.
	 */
	private final SharedPreferences pref = prefs("car");
	private final PreferenceWrapper pw = new PreferenceWrapper(pref, prefs("settings"));

	@Test
	public void badCarListKeepsTheOldOneAndFirstCarIsCurrent() {
		pw.updateMyCars("{\"car_ids\":[[5,\"A\"],[6,\"B\"]]}");
		// This is the text Util gives for a failed request; the list from the first call must
		// survive it.
		pw.updateMyCars("#Server side error: Not Found");
		assertArrayEquals(new int[] {5, 6}, pw.getMyCarIDs());
		assertArrayEquals(new CharSequence[] {"A", "B"}, pw.getMyCars());
		assertEquals(5, pw.getCurrentCar());
		assertEquals(5, pref.getInt("current_car", -1));
	}

	@Test
	public void carDataMissingAKeyWritesNothing() {
		pw.updateCurrentCarData("{\"i4m_id\":\"x\",\"identifier\":\"ABC 123\",\"lat\":59.3}");
		assertFalse(pref.contains("identifier"));
		assertFalse(pref.contains("i4m_id"));
	}

	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}
}
