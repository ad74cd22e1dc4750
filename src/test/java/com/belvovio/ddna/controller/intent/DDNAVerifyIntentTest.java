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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A web page's verification request (BrowserActivity): the file is downloaded, verified and its PDF report uploaded. */
@RunWith(RobolectricTestRunner.class)
public class DDNAVerifyIntentTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private String[] verify(String input) throws InterruptedException {
        String[] done = new String[2];
        new DDNAVerifyIntent().verifyDocument(activity, input, (error, data) -> { done[0] = "done"; done[1] = error; });
        for (long end = System.currentTimeMillis() + 20_000; done[0] == null && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
        return done;
    }

    @Test
    public void theReportOfAReceivedSignedFileIsUploadedAndABadRequestIsRefused() throws Exception {
        try (SigningBench bench = new SigningBench(activity.getCacheDir())) {
            bench.web.put("/web/deal.txt.p7m", bench.p7m("deal".getBytes(StandardCharsets.US_ASCII)));
            String[] done = verify(new JSONObject().put("input_file", "http://127.0.0.1:8765/web/deal.txt.p7m")
                    .put("output_url", "http://127.0.0.1:8765/web/report").toString());
            assertEquals("done", done[0]);
            assertEquals(null, done[1]);
            assertTrue(new String(bench.web.get("/web/report"), StandardCharsets.ISO_8859_1).contains("%PDF"));
            assertNotNull(verify("{\"output_url\":\"x\"}")[1]);
        }
    }
}
