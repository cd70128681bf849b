/*
 * Checks the change-car menu. Its dialog lists the stored cars, and picking one makes that car
 * current, puts its registration in the top bar and toasts it. If the portal refuses the pick, the
 * error is toasted and the old car stays. openDialog is shared by both tests.
 */
package se.welrenex.myev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.welrenex.myev.SignedIn.text;

import android.app.AlertDialog;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.welrenex.stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class ChangeCarTest {

	@Test
	public void choosingACarMakesItCurrentAndShowsIt() throws Exception {
		MyEV myEv = SignedIn.withCarData();
		AlertDialog dialog = openDialog(myEv);
		ListAdapter cars = dialog.getListView().getAdapter();
		assertEquals(2, cars.getCount());
		assertEquals("XYZ 789", cars.getItem(1).toString());

		shadowOf(dialog).clickOnItem(1);
		assertTrue(Host.idleUntil(() -> "XYZ 789".equals(text(myEv, R.id.regNrTopBar))));
		assertEquals(2, SignedIn.carData().getInt("current_car", -1));
		assertEquals("XYZ 789", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void portalErrorIsShownInstead() throws Exception {
		MyEV myEv = SignedIn.withCarData();
		// Rewrites the stored list so position 1 names car 3. The test expects the Portal stub to
		// answer that car with Forbidden.
		SignedIn.carData().edit().putString("my_cars", "[[1,\"ABC 123\"],[3,\"DEF 456\"]]").commit();
		shadowOf(openDialog(myEv)).clickOnItem(1);
		assertTrue(Host.idleUntil(() -> "Server side error: Forbidden".equals(ShadowToast.getTextOfLatestToast())));
		// The top bar must still show the first car after the refusal.
		assertEquals("ABC 123", text(myEv, R.id.regNrTopBar));
	}

	/**
	 * Assumes the menu click shows the dialog before it returns, since it takes the latest dialog
	 * right away.
	 */
	private static AlertDialog openDialog(MyEV myEv) {
		shadowOf(myEv).clickMenuItem(R.id.changeCar);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
}
