/*
 * Runs the same checks across three web-view screens. Each loads its start URL from strings into
 * R.id.webView1 and shows its analytics title in the action bar. Links handed to its WebViewClient
 * are intercepted: tel: links open the dialer, and app-scheme links open the named screen, which
 * then loads the matching page from the assets folder.
 */
package com.mivorio.dev391844.app598321;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * SCREENS and START_URLS are parallel arrays: index i of one belongs to index i of the other.
     */
    private static final Class<?>[] SCREENS = {Custompage596341.class, Facebook59810.class, Website_1620652581_138f352ca5.class};
    private static final int[] START_URLS = {R.string.Custompage596341_webview_content,
            R.string.Facebook59810_webview_content, R.string.Website_1620652581_138f352ca5_webview_content};

    @SuppressWarnings("unchecked")
    private static MivorioActivity start(Class<?> screen, Intent intent) {
        // The cast holds for each class in SCREENS, and setup() runs the full create-to-resume
        // cycle.
        return Robolectric.buildActivity((Class<MivorioActivity>) screen, intent).setup().get();
    }

    /** Hands a link to the screen's WebViewClient, as a tap on it in the page does. */
    private static boolean tap(Activity screen, String url) {
        WebView webView = screen.findViewById(R.id.webView1);
        // True means the client handled the link itself instead of letting the web view load it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void eachWebScreenLoadsItsStartUrlUnderItsTitle() {
        for (int i = 0; i < SCREENS.length; i++) {
            MivorioActivity screen = start(SCREENS[i], null);
            WebView webView = screen.findViewById(R.id.webView1);
            assertEquals(screen.getString(START_URLS[i]), shadowOf(webView).getLastLoadedUrl());
            assertEquals(screen.getActivityTitleForAnalytics(), screen.getSupportActionBar().getTitle().toString());
        }
    }

    @Test
    public void telLinksOpenTheDialerWithTheBareNumber() {
        for (Class<?> cls : SCREENS) {
            MivorioActivity screen = start(cls, null);
            // Spaces and the dash are stripped, so tel:+1 555-0100 becomes the dial number
            // +15550100.
            assertTrue(tap(screen, "tel:+1 555-0100"));
            Intent dial = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("+15550100", dial.getData().getSchemeSpecificPart());
        }
    }

    @Test
    public void appLinksOpenTheNamedScreenOnItsAssetPage() {
        for (Class<?> cls : SCREENS) {
            MivorioActivity screen = start(cls, null);
            // The host names the screen class and the path names the asset page, so this link
            // gives Facebook59810 and about.html.
            assertTrue(tap(screen, "mivorio://Facebook59810/about.html"));
            Intent opened = shadowOf(screen).getNextStartedActivity();
            assertEquals(Facebook59810.class.getName(), opened.getComponent().getClassName());
            WebView webView = start(Facebook59810.class, opened).findViewById(R.id.webView1);
            assertEquals("file:///android_asset/Facebook59810/about.html", shadowOf(webView).getLastLoadedUrl());
        }
    }
}
