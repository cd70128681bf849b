/*
 * Commits a rate and then a currency to the settings while the settings tab is open. Each must
 * reach the Portal stub's car 1, the current car, through SettingsTab's change listener.
 */
package se.welrenex.myev;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.welrenex.stubs.Host;
import se.welrenex.stubs.Portal;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {

	@Test
	public void priceAndCurrencyChangesReachThePortal() throws Exception {
		Host.openTab(SignedIn.withCarData(), "settings");
		// Stored as the text "2.5", but the portal side must hold the number 2.5.
		SignedIn.settings().edit().putString("ratepref", "2.5").commit();
		assertTrue(Host.idleUntil(() -> Portal.car(1).getDouble("energy_price") == 2.5));
		SignedIn.settings().edit().putString("currencypref", "usd").commit();
		assertTrue(Host.idleUntil(() -> "usd".equals(Portal.car(1).getString("currency"))));
	}
}
