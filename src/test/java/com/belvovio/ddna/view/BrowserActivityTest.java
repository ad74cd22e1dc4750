/*
 * Checks that the page-facing "app" JavaScript interface opens HistoryActivity from history() only
 * while the last page started is on the portal. The page's address is set by calling onPageStarted
 * on the WebView's own client.
 */
package com.belvovio.ddna.view;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvovio.ddna.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    /** The portal's History button (the page's app.history()) opens the history; another site's page cannot. */
    @Test
    public void onlyThePortalsPagesReachTheBridgesHistory() {
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        WebView web = browser.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        BrowserActivity.WebViewJavaScriptInterface app = (BrowserActivity.WebViewJavaScriptInterface) shadowOf(web).getJavascriptInterface("app");
        // Clears anything started during setup, so the next checks see only what history() starts.
        shadowOf(browser).clearNextStartedActivities();

        // Another site's page: history() must start nothing here.
        client.onPageStarted(web, "https://elsewhere.example.org/", null);
        app.history();
        assertNull(shadowOf(browser).getNextStartedActivity());

        // The portal's address from custom_url_prod with a path under it is enough for history()
        // to open the history.
        client.onPageStarted(web, browser.getString(R.string.custom_url_prod) + "history", null);
        app.history();
        assertEquals(HistoryActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
    }
}
