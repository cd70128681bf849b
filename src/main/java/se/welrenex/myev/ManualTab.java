/*
 * Shows a web-hosted user manual in a WebView, picking the page from the device's default
 * language, and pops toasts when loading starts, finishes or fails. onCreate builds the URL, loads
 * it, attaches the WebView's zoom controls to the window's content frame, hides them, and then
 * installs the client that keeps link navigation inside the view. Pressing back does not finish
 * the activity; it switches the parent tab host to its "home" tab.
 */
package se.welrenex.myev;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.Toast;

import java.util.Locale;

/**
 * The class responsible for displaying the user manual as an url in a webview.
 * It will pick a correct url depending on the preferred language of the user.
 * 
 * 
 */
public class ManualTab extends Activity {
    private WebView webView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manualtab);

        // The page code defaults to "en", so any language other than the four checked below falls
        // back to the English page.
        String url = "en";
        // The locale string is lowercased and split on underscores, so pieces[0] is the language:
        // "sv_SE" becomes "sv_se", then "sv", which selects page code "se" rather than "sv".
        String loc = Locale.getDefault().toString().toLowerCase();
        String[] pieces = loc.split("_");
        if ("de".equals(pieces[0])) {
            url = "de";
        } else if ("fr".equals(pieces[0])) {
            url = "fr";
        } else if ("nl".equals(pieces[0])) {
            url = "nl";
        } else if ("sv".equals(pieces[0])) {
            url = "se";
        }

        url = "http://manual.example/android/" + url + ".htm";
        Log.d("MAN", "Manual URL: " + url);

        webView = (WebView) findViewById(R.id.webview);
        webView.loadUrl(url);

        // The zoom controls are placed at the bottom of the window's content frame using
        // ZOOM_PARAMS and are then set to GONE.
        FrameLayout contentView = (FrameLayout) getWindow().getDecorView()
                .findViewById(android.R.id.content);
        View zoomControls = webView.getZoomControls();
        contentView.addView(zoomControls, ZOOM_PARAMS);
        zoomControls.setVisibility(View.GONE);
        webView.setWebViewClient(new HelloWebViewClient());

    }

    /**
     * Static, so it is initialised when the class loads and is ready for onCreate even though it
     * is declared after it.
     */
    private static final FrameLayout.LayoutParams ZOOM_PARAMS = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

    @Override
    public void onBackPressed() {
        // Requires this activity to run inside a parent whose layout has a TabHost with a tab
        // tagged "home".
        TabHost tabHost = (TabHost) this.getParent().findViewById(
                android.R.id.tabhost);
        tabHost.setCurrentTabByTag("home");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Webviewclient that displays a nice toast when loading the url has started,
     * when the loading is done and when it failed.
     * 
     * 
     */
    public class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL in the same view and returning true keeps followed links inside this
            // WebView.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Toast.makeText(getApplicationContext(), R.string.manual_load_done,
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Toast.makeText(getApplicationContext(),
                    R.string.manual_load_start, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("MAN", "Error loading manual: " + errorCode);
            Log.d("MAN", "Description: " + description);
            Log.d("MAN", "fail URL: " + failingUrl);
            Toast.makeText(getApplicationContext(),
                    R.string.manual_load_error, Toast.LENGTH_LONG).show();
        }
    }
}
