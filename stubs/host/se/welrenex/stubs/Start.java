/*
 * Starts MyEV as its host here, Robolectric, does: with the portal and Sign2Pass stand-ins up and
 * the session of user 7 (stubs/portal.json) kept from an earlier sign-in, it launches MyEV, waits
 * for the car data and opens each tab from its tab spec, printing what each screen shows.
 * Run it with the README's start command.
 */
package se.welrenex.stubs;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import se.welrenex.myev.MyEV;
import se.welrenex.myev.R;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Portal.start();
		Sign2Pass.start();
		CookieManager.getInstance().setCookie("ev-portal.example", "api_user_id=7; path=/");
		final MyEV myEv = Robolectric.buildActivity(MyEV.class).setup().get();
		Host.idleUntil(() -> myEv.getSharedPreferences("SPMyEV", Context.MODE_PRIVATE).contains("last_updated"));
		System.out.println("== MyEV, top bar: " + ((TextView) myEv.findViewById(R.id.regNrTopBar)).getText());
		for (String tag : new String[] {"home", "map", "stats", "manual", "settings"}) {
			Activity tab = Host.openTab(myEv, tag).get();
			StringBuilder shown = new StringBuilder();
			print(tab.getWindow().getDecorView(), shown);
			System.out.println("== " + tag + " tab:" + shown);
		}
	}

	private static void print(View view, StringBuilder shown) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			shown.append(" [").append(((TextView) view).getText()).append(']');
		} else if (view instanceof WebView) {
			shown.append(" [page ").append(Shadows.shadowOf((WebView) view).getLastLoadedUrl()).append(']');
		} else if (view instanceof MapView) {
			GeoPoint centre = ((MapView) view).getMapCenter();
			shown.append(" [map at ").append(centre.getLatitudeE6() / 1E6).append(", ")
					.append(centre.getLongitudeE6() / 1E6).append(" with ")
					.append(((MapView) view).getOverlays().size()).append(" overlays]");
		} else if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				print(list.getAdapter().getView(i, null, list), shown);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), shown);
			}
		}
	}
}
