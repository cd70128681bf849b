/*
 * Shows the preference screen from R.xml.preferences and listens on the default shared preferences
 * for changes. When the energy price or currency key changes, it reads both values together with
 * the current car id and hands them to Util.saveCarSettings on a new thread. The listener is added
 * in onCreate and removed in onDestroy, so only changes made while the activity exists are sent.
 * The back key switches the parent's TabHost to the home tab and does not close the activity.
 */
package se.welrenex.myev;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.TabHost;

import se.welrenex.myev.util.PreferenceWrapper;
import se.welrenex.myev.util.Util;

/**
 * The settings tab: poll interval, energy price and currency, kept in the default shared
 * preferences. A change of energy price or currency is sent to the portal for the current car.
 */
public class SettingsTab extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Wraps the "SPMyEV" store and the default preferences and supplies the current car id. It is
	 * set in onCreate, which must run before any change reaches the listener.
	 */
	private PreferenceWrapper pw;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Unregistered in onDestroy through the same default-preferences lookup, which keeps
		// registration and removal paired.
		prefs.registerOnSharedPreferenceChangeListener(this);
		pw = new PreferenceWrapper(getSharedPreferences("SPMyEV", Context.MODE_PRIVATE), prefs);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(getBaseContext()).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onBackPressed() {
		// This only works while the activity is hosted as a tab, because the TabHost is found in
		// the parent's views. Super is not called, so back never finishes this activity.
		TabHost host = (TabHost) this.getParent().findViewById(android.R.id.tabhost);
		host.setCurrentTabByTag("home");
	}

	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// Poll interval changes are ignored here. Both values are read on either change, so each
		// save sends the full pair. For example, a rate of "2.5" with no currency stored sends
		// "2.5" and "eur".
		if (key.equals("ratepref") || key.equals("currencypref")) {
			final int carId = pw.getCurrentCar();
			final String rate = sp.getString("ratepref", "");
			final String currency = sp.getString("currencypref", "eur");
			// The values are captured as finals first, so the thread sends what was stored when
			// the change happened.
			Thread t = new Thread() {
				public void run() {
					Util.saveCarSettings(carId, rate, currency);
				}
			};
			t.start();
		}
	}
}
