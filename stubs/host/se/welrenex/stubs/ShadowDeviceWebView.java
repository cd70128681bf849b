/*
 * Stand-in for a device's WebView where Robolectric's differs: a device's getZoomControls()
 * returns a View, Robolectric's returns null. Registered in robolectric.properties.
 */
package se.welrenex.stubs;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowDeviceWebView extends ShadowWebView {
	@Implementation
	protected View getZoomControls() {
		return new View(RuntimeEnvironment.getApplication());
	}
}
