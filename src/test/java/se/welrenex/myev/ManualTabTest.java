/*
 * Checks that ManualTab picks its manual page from the default locale, falling back to English
 * when the locale has no page of its own. It must toast the start, finish and failure of the load,
 * and back must return to home. The locale is JVM-wide, so it is restored after each test.
 */
package se.welrenex.myev;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import se.welrenex.stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class ManualTabTest {

	/**
	 * Captured when the test instance is built, before any test changes it, so restoreLocale puts
	 * back the real default.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	@Test
	public void loadsTheManualForTheLanguageAndToastsItsProgress() throws Exception {
		// A Swedish locale must load the page ending in se.htm.
		Locale.setDefault(new Locale("sv", "SE"));
		MyEV myEv = SignedIn.start("0").get();
		ManualTab manual = (ManualTab) Host.openTab(myEv, "manual").get();
		WebView webView = (WebView) manual.findViewById(R.id.webview);
		assertEquals("http://manual.example/android/se.htm", shadowOf(webView).getLastLoadedUrl());

		// The page is never really fetched, so the test calls the WebViewClient callbacks itself
		// to drive the toasts.
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageStarted(webView, "http://manual.example/android/se.htm", null);
		assertEquals("Loading the manual\u2026", ShadowToast.getTextOfLatestToast());
		client.onPageFinished(webView, "http://manual.example/android/se.htm");
		assertEquals("Manual loaded", ShadowToast.getTextOfLatestToast());
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://manual.example/");
		assertEquals("Could not load the manual", ShadowToast.getTextOfLatestToast());

		// Reads the selected tab through MapTabTest.currentTab.
		manual.onBackPressed();
		assertEquals("home", MapTabTest.currentTab(myEv));

		// Brazilian Portuguese has no page of its own, so the English page is expected.
		Locale.setDefault(new Locale("pt", "BR"));
		manual = (ManualTab) Host.openTab(myEv, "manual").get();
		assertEquals("http://manual.example/android/en.htm",
				shadowOf((WebView) manual.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}
