/*
 * Drives Sign2PassDialog through the stages picked by the flags in the S2P preferences: fetching
 * keys, choosing to register, waiting for e-mail verification and logging in. The local Sign2Pass
 * server answers every request but the verification check with plain text and no encrypted
 * payload, so each of those requests ends in the dialog's error message. Host.idleUntil runs the
 * main looper until a result shows, because the answers come from background work.
 */
package se.welrenex.sign2pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import se.welrenex.myev.R;
import se.welrenex.stubs.Host;
import se.welrenex.stubs.Sign2Pass;

@RunWith(RobolectricTestRunner.class)
public class Sign2PassDialogTest {

	/**
	 * The preference file the dialog reads its stage flags from; tests set flags with commit() so
	 * they are written before the activity is built.
	 */
	private final SharedPreferences s2p = RuntimeEnvironment.getApplication().getSharedPreferences("S2P",
			Context.MODE_PRIVATE);

	@Before
	public void setUp() throws Exception {
		// Reloads the verified devices from file, so a device verified by an earlier test is
		// unverified again.
		Sign2Pass.start();
	}

	@Test
	public void firstStartFetchesKeysAndKeepsButtonsOffWhenThatFails() throws Exception {
		Sign2PassDialog dialog = open(null);
		assertTrue(Host.idleUntil(() -> text(dialog, R.id.sign2passCode).length() > 0));
		assertEquals("Unable to fetch code\nError while encrypting", text(dialog, R.id.sign2passCode));
		assertEquals("Unable to fetch code\nError while encrypting", text(dialog, R.id.register_answer));
		// Both choice buttons stay disabled because no keys were obtained, and have_keys is not
		// set.
		assertFalse(dialog.findViewById(R.id.register_new_account_button).isEnabled());
		assertFalse(dialog.findViewById(R.id.login_existing_account_button).isEnabled());
		assertFalse(s2p.getBoolean("have_keys", false));
	}

	@Test
	public void registerPostsTheChoiceAndShowsTheAnswer() throws Exception {
		s2p.edit().putBoolean("have_keys", true).commit();
		Sign2PassDialog dialog = open(null);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.selectexistingornewlayout).getVisibility());
		dialog.findViewById(R.id.register_new_account_button).performClick();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.registerlayout).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.selectexistingornewlayout).getVisibility());

		((TextView) dialog.findViewById(R.id.register_pin_number)).setText("1234");
		dialog.findViewById(R.id.register_submit).performClick();
		assertTrue(Host.idleUntil(() -> text(dialog, R.id.register_answer).length() > 0));
		assertEquals("Unable to register\nError while encrypting", text(dialog, R.id.register_answer));
		// registered stays false because the register request failed.
		assertFalse(s2p.getBoolean("registered", false));
	}

	@Test
	public void verificationCheckMovesToLoginWithThePin() throws Exception {
		s2p.edit().putBoolean("have_keys", true).putBoolean("registered", true)
				.putString("uniqueDeviceId", "device-new").commit();
		Sign2PassDialog dialog = open(null);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.waitingforverificationemaillayout).getVisibility());
		((TextView) dialog.findViewById(R.id.register_pin_number)).setText("1234");

		dialog.findViewById(R.id.check_verification_status_button).performClick();
		// Waits until the latest dialog, opened by the check, closes; the device is not yet
		// verified, so the waiting layout stays.
		assertTrue(Host.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.waitingforverificationemaillayout).getVisibility());

		// Marks the device id stored above as verified, so the next check answers YES.
		Sign2Pass.verify("device-new");
		dialog.findViewById(R.id.check_verification_status_button).performClick();
		assertTrue(Host.idleUntil(() -> dialog.findViewById(R.id.loginlayout).getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, dialog.findViewById(R.id.waitingforverificationemaillayout).getVisibility());
		// The PIN typed into the register field carries over to the login field.
		assertEquals("1234", text(dialog, R.id.login_pin_number));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.login_zoneIdText).getVisibility());
	}

	@Test
	public void loginShowsTheCodeHereWithoutZoneIdAndHandsItBackWithOne() throws Exception {
		s2p.edit().putBoolean("have_keys", true).putBoolean("registered", true).putBoolean("verified", true).commit();
		Sign2PassDialog here = open(null);
		here.findViewById(R.id.login_submit).performClick();
		assertTrue(Host.idleUntil(() -> text(here, R.id.sign2passCode).length() > 0));
		assertEquals("Unable to fetch code\nError while encrypting", text(here, R.id.sign2passCode));

		Sign2PassDialog forCaller = open("zone-7");
		// With a zoneId extra the zone id field is hidden, unlike the case with no extra.
		assertEquals(View.GONE, forCaller.findViewById(R.id.login_zoneIdText).getVisibility());
		forCaller.findViewById(R.id.login_submit).performClick();
		// With a caller's zoneId the dialog finishes and returns the answer as an extra instead of
		// showing a code; the error there is the bare message prefixed with "#".
		assertTrue(Host.idleUntil(forCaller::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(forCaller).getResultCode());
		assertEquals("#Error while encrypting", shadowOf(forCaller).getResultIntent().getStringExtra("answer"));
	}

	/**
	 * Builds the dialog and runs it to resumed through Robolectric, adding the zoneId extra only
	 * when one is given.
	 */
	private static Sign2PassDialog open(String zoneId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Sign2PassDialog.class);
		if (zoneId != null) {
			intent.putExtra("zoneId", zoneId);
		}
		return Robolectric.buildActivity(Sign2PassDialog.class, intent).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
