/*
 * Starts MyEV as if user 7 were already signed in. It starts both stubs, replaces all cookies with
 * that user's session cookie, stores the poll interval and then builds and sets up the activity.
 * It also gives access to the "SPMyEV" car data, the default settings and the text of TextViews.
 */
package se.welrenex.myev;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import se.welrenex.stubs.Host;
import se.welrenex.stubs.Portal;
import se.welrenex.stubs.Sign2Pass;

/** Starts MyEV behind the sign-in: user 7's session cookie is kept from an earlier sign-in. */
class SignedIn {

	/**
	 * pollInterval is stored as the "pollpref" text before the activity starts. Most tests pass
	 * "0" to get a single fetch.
	 */
	static ActivityController<MyEV> start(String pollInterval) throws Exception {
		Portal.start();
		Sign2Pass.start();
		CookieManager.getInstance().removeAllCookie();
		CookieManager.getInstance().setCookie("ev-portal.example", "api_user_id=7; path=/");
		settings().edit().putString("pollpref", pollInterval).commit();
		return Robolectric.buildActivity(MyEV.class).setup();
	}

	/** MyEV once its first fetch has filled the top bar. */
	static MyEV withCarData() throws Exception {
		// Waits until the first fetch has put "ABC 123" in the top bar.
		MyEV myEv = start("0").get();
		assertTrue(Host.idleUntil(() -> "ABC 123".equals(text(myEv, R.id.regNrTopBar))));
		return myEv;
	}

	/**
	 * The same "SPMyEV" store that SettingsTab reads the current car from.
	 */
	static SharedPreferences carData() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("SPMyEV", Context.MODE_PRIVATE);
	}

	static SharedPreferences settings() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static String text(android.app.Activity activity, int id) {
		return text(activity.findViewById(id));
	}

	/**
	 * Casts the view, so a view that is not a TextView throws ClassCastException.
	 */
	static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
