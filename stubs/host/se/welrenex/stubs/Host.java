/*
 * Robolectric as MyEV's host: the part of a device's tab host that Robolectric's shadow TabHost
 * leaves out. It opens a tab's activity from its tab spec, with MyEV as its parent, and runs the
 * main thread while the app's background work (AsyncTask, the fetch Timer) goes on.
 */
package se.welrenex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class Host {

	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> openTab(Activity tabActivity, String tag)
			throws ClassNotFoundException {
		TabHost tabHost = (TabHost) tabActivity.findViewById(android.R.id.tabhost);
		Intent intent = shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getContentAsIntent();
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		shadowOf(controller.get()).setParent(tabActivity);
		return controller.setup();
	}

	/** Runs the main thread's queue until the condition holds, for at most ten seconds. */
	public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}
}
