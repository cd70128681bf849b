/*
 * Checks that Util turns a failed portal request, from an error status or from no server at all,
 * into text starting with "#Server side error: ".
 */
package se.welrenex.myev.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.welrenex.stubs.Portal;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Before
	public void setUp() throws Exception {
		Portal.start();
		Util.syncCookies(RuntimeEnvironment.getApplication());
		CookieManager.getInstance().removeAllCookie();
	}

	@Test
	public void errorStatusGivesServerSideErrorText() {
		// Without a session cookie the portal answers 401 to every route past the sign-in ones;
		// the text carries that status's reason phrase, not the body.
		assertEquals("#Server side error: Unauthorized", Util.getCarData(1));
	}

	@Test
	public void deadServerGivesServerSideErrorText() throws Exception {
		Portal.stop();
		try {
			assertTrue(Util.getCars().startsWith("#Server side error: "));
		} finally {
			Portal.start();
		}
	}
}
