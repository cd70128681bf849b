/*
 * Checks sign-in against the Portal and Sign2Pass stubs with no session cookie. An activation code
 * dialog rejects a wrong code and, on a right one, starts Sign2PassDialog with request 0. A device
 * with a stored id starts it with request 1, and cancelling closes MyEV unless the device is both
 * registered and verified. The website-token menu uses request 2 and shows a token or a retry
 * message. A proxy selector records any request made on the main thread.
 */
package se.welrenex.myev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.welrenex.myev.SignedIn.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.EditText;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.welrenex.myev.util.Util;
import se.welrenex.sign2pass.Sign2PassDialog;
import se.welrenex.stubs.Host;
import se.welrenex.stubs.Portal;
import se.welrenex.stubs.Sign2Pass;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/** Requests made on the main thread, where a device throws NetworkOnMainThreadException. */
	private final List<URI> fromMainThread = new ArrayList<URI>();
	/**
	 * The JVM default selector, saved so tearDown can restore it for later tests.
	 */
	private ProxySelector proxySelector;

	@Before
	public void setUp() throws Exception {
		Portal.start();
		Sign2Pass.start();
		// Clears cookies so no session from an earlier test skips the sign-in.
		CookieManager.getInstance().removeAllCookie();
		proxySelector = ProxySelector.getDefault();
		// Connections that consult the default selector call select for each URI, so this sees
		// their requests. NO_PROXY keeps them direct.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Only main-thread requests are kept, and the tests require the list to stay
				// empty.
				if (Looper.getMainLooper().isCurrentThread()) {
					fromMainThread.add(uri);
				}
				return Collections.singletonList(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	@After
	public void tearDown() {
		ProxySelector.setDefault(proxySelector);
	}

	@Test
	public void activationCodeConnectsTheAccountAfterSign2Pass() throws Exception {
		MyEV myEv = Robolectric.buildActivity(MyEV.class).setup().get();
		// The dialog appears only after some pending work, so the test waits for it.
		assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(shadowOf(dialog).isCancelable());
		// The dialog's custom view is the code field.
		EditText code = (EditText) ((ShadowAlertDialog) shadowOf(dialog)).getView();

		code.setText("WRONG CODE");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.idleUntil(() -> "Could not activate an account with that code"
				.equals(ShadowToast.getTextOfLatestToast())));
		// After a wrong code the dialog must stay open for another try.
		assertTrue(dialog.isShowing());

		code.setText("ACT-7");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Request 0 is the activation path.
		IntentForResult s2p = sign2PassStarted(myEv, 0);
		shadowOf(myEv).receiveResult(s2p.intent, Activity.RESULT_OK, new Intent());
		assertTrue(Host.idleUntil(() -> "ABC 123".equals(text(myEv, R.id.regNrTopBar))));
		assertEquals(Collections.emptyList(), fromMainThread);
		// After activation, the portal must know a user with the device id stored in "S2P".
		assertTrue(Util.existsUserWithDeviceID(deviceId()));
	}

	@Test
	public void registeredDeviceLogsInWithUserCodeAndAnswer() throws Exception {
		// A stored uniqueDeviceId makes MyEV skip the code dialog and use request 1.
		MyEV myEv = startAsRegisteredDevice();
		IntentForResult s2p = sign2PassStarted(myEv, 1);
		shadowOf(myEv).receiveResult(s2p.intent, Activity.RESULT_OK, new Intent().putExtra("answer", "5f3e"));
		assertTrue(Host.idleUntil(() -> "ABC 123".equals(text(myEv, R.id.regNrTopBar))));
		assertEquals(Collections.emptyList(), fromMainThread);
	}

	@Test
	public void cancelledSign2PassClosesTheAppUnlessRegisteredAndVerified() throws Exception {
		MyEV myEv = startAsRegisteredDevice();
		shadowOf(myEv).receiveResult(sign2PassStarted(myEv, 1).intent, Activity.RESULT_CANCELED, null);
		// A cancel with neither flag set must close MyEV.
		assertTrue(myEv.isFinishing());

		// With both registered and verified set, a cancel must leave MyEV open.
		s2pPrefs().edit().putBoolean("registered", true).putBoolean("verified", true).commit();
		MyEV again = startAsRegisteredDevice();
		shadowOf(again).receiveResult(sign2PassStarted(again, 1).intent, Activity.RESULT_CANCELED, null);
		assertFalse(again.isFinishing());
	}

	@Test
	public void websiteTokenIsUserCodePlusAnswer() throws Exception {
		// Worked example: the answer "x9y8" becomes the token "AB12X9Y8", which is the prefix AB12
		// followed by the answer upper-cased.
		assertEquals("Your one time token is: AB12X9Y8", websiteTokenMessage("x9y8"));
	}

	@Test
	public void websiteTokenAsksAgainOnInvalidPin() throws Exception {
		// An answer starting with "#" gives the retry message instead of a token.
		assertEquals("Invalid PIN, please try again.", websiteTokenMessage("#Invalid PIN"));
	}

	@Test
	public void websiteTokenLookupFailureShowsToast() throws Exception {
		// Unlike websiteTokenMessage, no uniqueDeviceId is stored here, and the menu must toast a
		// failure instead.
		MyEV myEv = SignedIn.withCarData();
		shadowOf(myEv).clickMenuItem(R.id.s2p);
		assertTrue(Host.idleUntil(() -> "Unable to fetch code".equals(ShadowToast.getTextOfLatestToast())));
	}

	/**
	 * Stores a device id, opens the menu, answers Sign2PassDialog on request 2 and returns the
	 * message of the alert that follows.
	 */
	private static CharSequence websiteTokenMessage(String answer) throws Exception {
		s2pPrefs().edit().putString("uniqueDeviceId", "device-7").commit();
		MyEV myEv = SignedIn.withCarData();
		shadowOf(myEv).clickMenuItem(R.id.s2p);
		IntentForResult s2p = sign2PassStarted(myEv, 2);
		shadowOf(myEv).receiveResult(s2p.intent, Activity.RESULT_OK, new Intent().putExtra("answer", answer));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
	}

	private static MyEV startAsRegisteredDevice() {
		s2pPrefs().edit().putString("uniqueDeviceId", "device-7").commit();
		return Robolectric.buildActivity(MyEV.class).setup().get();
	}

	/**
	 * Waits for the started activity, then checks its request code, its Sign2PassDialog target and
	 * the zone extra "zone-7".
	 */
	private static IntentForResult sign2PassStarted(MyEV myEv, int requestCode) throws Exception {
		assertTrue(Host.idleUntil(() -> shadowOf(myEv).peekNextStartedActivityForResult() != null));
		IntentForResult started = shadowOf(myEv).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		assertEquals(Sign2PassDialog.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("zone-7", started.intent.getStringExtra("zoneId"));
		return started;
	}

	private static String deviceId() {
		return s2pPrefs().getString("uniqueDeviceId", null);
	}

	/**
	 * The "S2P" store holding the device id and the registered and verified flags.
	 */
	private static android.content.SharedPreferences s2pPrefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("S2P", Context.MODE_PRIVATE);
	}
}
