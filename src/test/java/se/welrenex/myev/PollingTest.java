/*
 * Checks polling driven by "pollpref". With "0", resume fetches once, storing the car count,
 * current car and currency, and no later portal change arrives. A new nonzero interval restarts
 * polling, which picks up each portal change until pause stops it.
 */
package se.welrenex.myev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static se.welrenex.myev.SignedIn.text;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import se.welrenex.stubs.Host;
import se.welrenex.stubs.Portal;

@RunWith(RobolectricTestRunner.class)
public class PollingTest {

	@Test
	public void resumeFetchesCarsAndCurrentCarOnce() throws Exception {
		MyEV myEv = SignedIn.withCarData();
		// The first fetch must store two cars, make car 1 current and put "sek" into the settings.
		assertEquals(2, SignedIn.carData().getInt("total_cars", 0));
		assertEquals(1, SignedIn.carData().getInt("current_car", -1));
		assertEquals("sek", SignedIn.settings().getString("currencypref", null));

		// "0" is manual only: no second fetch brings the portal's new identifier.
		Portal.car(1).put("identifier", "NEW 001");
		// Gives a second fetch time to happen had one been scheduled, before checking that the
		// identifier kept its first value.
		Thread.sleep(500);
		Host.idleUntil(() -> true);
		assertEquals("ABC 123", SignedIn.carData().getString("identifier", ""));
	}

	@Test
	public void intervalChangeRestartsPollingThatRepeatsUntilPause() throws Exception {
		ActivityController<MyEV> controller = SignedIn.start("0");
		MyEV myEv = controller.get();
		assertTrue(Host.idleUntil(() -> "ABC 123".equals(text(myEv, R.id.regNrTopBar))));

		Portal.car(1).put("identifier", "NEW 001");
		// The interval change alone, without a resume, must start repeated fetches. Both NEW 001
		// and NEW 002 must arrive.
		SignedIn.settings().edit().putString("pollpref", "100").commit();
		assertTrue(Host.idleUntil(() -> "NEW 001".equals(SignedIn.carData().getString("identifier", ""))));
		Portal.car(1).put("identifier", "NEW 002");
		assertTrue(Host.idleUntil(() -> "NEW 002".equals(SignedIn.carData().getString("identifier", ""))));

		// The first sleep lets any fetch already running end before the portal changes. The second
		// gives polling a window to bring NEW 003, which must not happen.
		controller.pause();
		Thread.sleep(300);
		Portal.car(1).put("identifier", "NEW 003");
		Thread.sleep(500);
		assertNotEquals("NEW 003", SignedIn.carData().getString("identifier", ""));
	}
}
