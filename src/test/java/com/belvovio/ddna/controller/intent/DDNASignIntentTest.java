package com.belvovio.ddna.controller.intent;

import android.app.Activity;
import android.os.Looper;

import com.belvovio.bit4signtool.SigningBench;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A web page's signing request (digitaldna_api.signDocument): download, sign, upload, as BrowserActivity runs it. */
@RunWith(RobolectricTestRunner.class)
public class DDNASignIntentTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aPdfIsDownloadedSignedVisiblyWithATimestampAndUploaded() throws Exception {
        try (SigningBench bench = new SigningBench(activity.getCacheDir())) {
            bench.login();
            bench.web.put("/web/offer.pdf", SigningBench.minimalPdf().getBytes(StandardCharsets.ISO_8859_1));
            String request = new JSONObject().put("input_file", "http://127.0.0.1:8765/web/offer.pdf")
                    .put("output_url", "http://127.0.0.1:8765/web/signed").put("sign_format", "PADES").put("timestamp", true)
                    .put("graphics", new JSONObject().put("position_x", 20).put("position_y", 20).put("width_px", 120)
                            .put("height_px", 40).put("page", 1).toString()).toString();
            String[] done = new String[2];
            new DDNASignIntent().signDocument(activity, request, "ab12cd34", (error, data) -> { done[0] = "done"; done[1] = error; });
            for (long end = System.currentTimeMillis() + 20_000; done[0] == null && System.currentTimeMillis() < end; Thread.sleep(20))
                shadowOf(Looper.getMainLooper()).idle();
            assertEquals("done", done[0]);
            assertEquals(null, done[1]);
            String upload = new String(bench.web.get("/web/signed"), StandardCharsets.ISO_8859_1);
            assertTrue(upload.contains("/SubFilter /ETSI.CAdES.detached") && upload.contains("/Rect [20 20 140 60]"));
            assertEquals(1, bench.requests.stream().filter(r -> r.startsWith("tsa ")).count());
        }
    }
}
