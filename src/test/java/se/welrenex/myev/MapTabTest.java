/*
 * Checks MapTab in two ways. With location on, the car overlay sits at the stored position, the
 * map starts centred on the user's fix, the find buttons recentre it, and labels sit right above
 * their buttons. A new stored car position moves the overlay, and location updates stop on pause.
 * With GPS off, a dialog that cannot be cancelled offers location settings or a return to home.
 * Both location permissions are granted before each test.
 */
package se.welrenex.myev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TabHost;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import se.welrenex.myev.util.CarLocationOverlay;
import se.welrenex.stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class MapTabTest {

	/**
	 * The application's LocationManager. Its shadow supplies provider states, last-known fixes and
	 * the list of registered listeners.
	 */
	private final LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.LOCATION_SERVICE);

	@Before
	public void setUp() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	@Test
	public void showsTheCarFindsCarAndMeAndFollowsLocationWhileResumed() throws Exception {
		Location me = new Location(LocationManager.GPS_PROVIDER);
		me.setLatitude(57.7);
		me.setLongitude(11.97);
		// Every provider gets the same fix, so whichever one the tab asks for gives 57.7, 11.97.
		// As E6 integers that is 57700000 and 11970000.
		for (String provider : locationManager.getAllProviders()) {
			shadowOf(locationManager).setProviderEnabled(provider, true);
			shadowOf(locationManager).setLastKnownLocation(provider, me);
		}
		MyEV myEv = SignedIn.withCarData();
		ActivityController<MapTab> controller = Host.openTab(myEv, "map");
		MapTab map = controller.get();
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		// The car overlay is expected first in the overlay list.
		CarLocationOverlay car = (CarLocationOverlay) mapView.getOverlays().get(0);
		assertAt((int) SignedIn.carData().getFloat("lat", 0), (int) SignedIn.carData().getFloat("lng", 0),
				car.getCarLocation());
		assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
		// At start the map is centred on the user, not on the car.
		assertAt(57700000, 11970000, mapView.getMapCenter());

		assertWordRightAbove(map, R.id.ImageButtonFindMe, "Find me");
		assertWordRightAbove(map, R.id.ImageButtonFindCar, "Find car");
		// Find car centres on the overlay's point, and find me must return to the user's fix.
		map.findViewById(R.id.ImageButtonFindCar).performClick();
		assertAt(car.getCarLocation().getLatitudeE6(), car.getCarLocation().getLongitudeE6(), mapView.getMapCenter());
		map.findViewById(R.id.ImageButtonFindMe).performClick();
		assertAt(57700000, 11970000, mapView.getMapCenter());

		// Moving the car in the store must update the open overlay without reopening the tab.
		SignedIn.carData().edit().putFloat("lat", 52370000).putFloat("lng", 4900000).commit();
		assertTrue(Host.idleUntil(() -> car.getCarLocation().getLatitudeE6() == 52370000));
		assertEquals(4900000, car.getCarLocation().getLongitudeE6());

		// After pause no location listener may remain.
		controller.pause();
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
		map.onBackPressed();
		assertEquals("home", currentTab(myEv));
	}

	@Test
	public void gpsOffDialogOffersSettingsOrHome() throws Exception {
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MyEV myEv = SignedIn.start("0").get();
		Host.openTab(myEv, "map");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog cannot be cancelled, so the user must pick one of its two buttons.
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The looper is idled so the click's work runs before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

		((TabHost) myEv.findViewById(android.R.id.tabhost)).setCurrentTabByTag("map");
		// The tab is selected again and reopened so that a fresh dialog appears. Its negative
		// button must lead back to home.
		Host.openTab(myEv, "map");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("home", currentTab(myEv));
	}

	/**
	 * Shared with ManualTabTest to read the tag of the selected tab.
	 */
	static String currentTab(MyEV myEv) {
		return shadowOf((TabHost) myEv.findViewById(android.R.id.tabhost)).getCurrentTabSpec().getTag();
	}

	/**
	 * The check needs exactly one shown view with the word and a nonzero height. Its bottom must
	 * equal the button's top, and both must be at left 0 or both away from it. For example, a
	 * button at top 500 needs a label with bottom 500.
	 */
	private static void assertWordRightAbove(MapTab map, int button, String word) {
		ArrayList<View> found = new ArrayList<View>();
		map.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		assertTrue(found.get(0).isShown() && found.get(0).getHeight() > 0);
		assertEquals(map.findViewById(button).getTop(), found.get(0).getBottom());
		assertEquals(map.findViewById(button).getLeft() == 0, found.get(0).getLeft() == 0);
	}

	/**
	 * Compares the E6 parts exactly, with no tolerance.
	 */
	private static void assertAt(int latE6, int lngE6, GeoPoint point) {
		assertEquals(latE6, point.getLatitudeE6());
		assertEquals(lngE6, point.getLongitudeE6());
	}
}
