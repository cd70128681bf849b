/*
 * Checks MyEV's start with no session cookie but a stored identifier. The top bar shows that
 * identifier, the five tabs appear in order with their labels and activity classes, and a tab
 * indicator changes colour when selected. The Portal and Sign2Pass stubs are started first.
 */
package se.welrenex.myev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.welrenex.stubs.Host;
import se.welrenex.stubs.Portal;
import se.welrenex.stubs.Sign2Pass;

@RunWith(RobolectricTestRunner.class)
public class MyEVTest {

	@Before
	public void setUp() throws Exception {
		Portal.start();
		Sign2Pass.start();
	}

	@Test
	public void startsWithTopBarAndFiveTabs() throws Exception {
		// Seeds the "SPMyEV" store that the top bar reads, so "OLD 001" shows without any fetch.
		RuntimeEnvironment.getApplication().getSharedPreferences("SPMyEV", Context.MODE_PRIVATE).edit()
				.putString("identifier", "OLD 001").commit();
		MyEV myEv = Robolectric.buildActivity(MyEV.class).setup().get();

		assertEquals("OLD 001", ((TextView) myEv.findViewById(R.id.regNrTopBar)).getText().toString());
		TabHost tabHost = (TabHost) myEv.findViewById(android.R.id.tabhost);
		String[] tags = {"home", "map", "stats", "manual", "settings"};
		String[] labels = {"Home", "Map", "Stats", "Manual", "Settings"};
		Class<?>[] tabs = {HomeTab.class, MapTab.class, StatsTab.class, ManualTab.class, SettingsTab.class};
		// The tags, labels and classes arrays match by index, so index 2 expects "stats", "Stats"
		// and StatsTab.
		for (int i = 0; i < tags.length; i++) {
			TabHost.TabSpec spec = shadowOf(tabHost).getSpecByTag(tags[i]);
			TextView label = (TextView) shadowOf(spec).getIndicatorAsView().findViewById(R.id.tabsText);
			assertEquals(labels[i], label.getText().toString());
			// Opening each tab checks which activity class it hosts.
			assertEquals(tabs[i], Host.openTab(myEv, tags[i]).get().getClass());
		}
		View indicator = shadowOf(shadowOf(tabHost).getSpecByTag("home")).getIndicatorAsView();
		// getCurrent gives the drawable for the current state. After selection the colour must
		// differ.
		int unselected = ((ColorDrawable) indicator.getBackground().getCurrent()).getColor();
		indicator.setSelected(true);
		assertNotEquals(unselected, ((ColorDrawable) indicator.getBackground().getCurrent()).getColor());
	}
}
