/*
 * Drives BrowserActivity's JavaScript bridge the way a page would. verify calls the app
 * interface's verifyDocument on a thread named JavaBridge, then idles the main looper until the
 * WebView evaluates new JavaScript. It extracts the JSON argument passed to the callback and
 * returns its error field. The test serves a signed p7m from SigningBench's server and expects an
 * empty error and a PDF report uploaded to the output URL; a request without an input file must
 * get a non-empty error.
 */
package com.belvovio.ddna.controller.intent;

import android.os.Looper;
import android.webkit.WebView;

import com.belvovio.bit4signtool.SigningBench;
import com.belvovio.ddna.R;
import com.belvovio.ddna.view.BrowserActivity;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A web page's verification request (BrowserActivity): the file is downloaded, verified and its PDF report uploaded. */
@RunWith(RobolectricTestRunner.class)
public class DDNAVerifyIntentTest {
    /**
     * Built inside the test after the file is served, and read by verify.
     */
    private BrowserActivity browser;

    /** Calls the page's app.verifyDocument on a thread of its own, as the WebView's bridge does; returns the callback's error. */
    private String verify(String input) throws Exception {
        WebView web = browser.findViewById(R.id.webView);
        BrowserActivity.WebViewJavaScriptInterface app = (BrowserActivity.WebViewJavaScriptInterface) shadowOf(web).getJavascriptInterface("app");
        // The script evaluated last before the call; once this changes, the callback's script has
        // run.
        String before = shadowOf(web).getLastEvaluatedJavascript();
        Throwable[] thrown = new Throwable[1];
        Thread bridge = new Thread(() -> {
            // An exception on the bridge thread is captured and rethrown as an AssertionError on
            // the test thread after join.
            try { app.verifyDocument(input, "done"); } catch (Throwable t) { thrown[0] = t; }
        }, "JavaBridge");
        bridge.start();
        bridge.join();
        if (thrown[0] != null) throw new AssertionError(thrown[0]);
        String js = before;
        // Polls every 20 ms, for up to 20 s, until the last evaluated script changes.
        for (long end = System.currentTimeMillis() + 20_000; js == before && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            js = shadowOf(web).getLastEvaluatedJavascript();
        }
        assertTrue(js.contains("var callback = done;"));
        // Takes the text between "callback(", which is 9 characters long, and the closing
        // ");})()". That argument is a JSON string literal, so nextValue unquotes it into the
        // object text whose error field is returned.
        String arg = js.substring(js.indexOf("callback(") + 9, js.lastIndexOf(");})()"));
        return new JSONObject((String) new JSONTokener(arg).nextValue()).getString("error");
    }

    @Test
    public void theReportOfAReceivedSignedFileIsUploadedAndABadRequestIsRefused() throws Exception {
        try (SigningBench bench = new SigningBench(RuntimeEnvironment.getApplication().getCacheDir())) {
            bench.web.put("/web/deal.txt.p7m", bench.p7m("deal".getBytes(StandardCharsets.US_ASCII)));
            browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
            assertEquals("", verify(new JSONObject().put("input_file", "http://127.0.0.1:8765/web/deal.txt.p7m")
                    .put("output_url", "http://127.0.0.1:8765/web/report").toString()));
            assertTrue(new String(bench.web.get("/web/report"), StandardCharsets.ISO_8859_1).contains("%PDF"));
            // A request with only output_url has no input_file, so it must be refused with a
            // non-empty error.
            assertNotEquals("", verify("{\"output_url\":\"x\"}"));
        }
    }
}
