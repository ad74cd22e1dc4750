/*
 * Runs two web signing requests against SigningBench's local web server after logging in.
 * DDNASignIntent downloads a PDF, signs it as PAdES with a visible box and a timestamp, and
 * uploads the result. AFirmaSignIntent signs base64 data as CAdES and puts the DES-enciphered
 * result on the request's storage servlet. Both requests end through a callback, so each test
 * idles the main looper in a 20-second polling loop until the callback reports, then inspects what
 * reached the server.
 */
package com.belvovio.ddna.controller.intent;

import android.app.Activity;
import android.os.Looper;

import com.belvovio.bit4signtool.SigningBench;

import com.belvovio.ddna.controller.utils.PrefUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.spongycastle.cms.CMSSignedData;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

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
            // The PDF is served at the path that the request's input_file URL names on the bench's
            // server.
            bench.web.put("/web/offer.pdf", SigningBench.minimalPdf().getBytes(StandardCharsets.ISO_8859_1));
            String request = new JSONObject().put("input_file", "http://127.0.0.1:8765/web/offer.pdf")
                    .put("output_url", "http://127.0.0.1:8765/web/signed").put("sign_format", "PADES").put("timestamp", true)
                    .put("graphics", new JSONObject().put("position_x", 20).put("position_y", 20).put("width_px", 120)
                            .put("height_px", 40).put("page", 1).toString()).toString();
            String[] done = new String[2];
            // done[0] records that the callback ran at all, because a null error alone cannot tell
            // success from a callback not yet made; the array lets the lambda write from another
            // thread.
            new DDNASignIntent().signDocument(activity, request, "ab12cd34", (error, data) -> { done[0] = "done"; done[1] = error; });
            // The sleep in the update clause runs after each idle, so the loop polls every 20 ms
            // until the callback has run or 20 s have passed.
            for (long end = System.currentTimeMillis() + 20_000; done[0] == null && System.currentTimeMillis() < end; Thread.sleep(20))
                shadowOf(Looper.getMainLooper()).idle();
            assertEquals("done", done[0]);
            assertEquals(null, done[1]);
            String upload = new String(bench.web.get("/web/signed"), StandardCharsets.ISO_8859_1);
            // The upload must be a PDF whose signature uses the ETSI.CAdES.detached subfilter and
            // whose widget rectangle matches the requested box.
            assertTrue(upload.contains("/SubFilter /ETSI.CAdES.detached") && upload.contains("/Rect [20 20 140 60]"));
            // The bench logs timestamp-authority calls with the prefix "tsa", and exactly one is
            // expected.
            assertEquals(1, bench.requests.stream().filter(r -> r.startsWith("tsa ")).count());
        }
    }

    /** An AutoFirma request (afirma:// link, after the PIN): the data is signed, DES-enciphered with the request's key
     *  and put on the request's storage servlet, from which the page's retrieve servlet hands it over. */
    @Test
    public void anAfirmaRequestIsSignedAndTheResultPutOnTheStorageServlet() throws Exception {
        try (SigningBench bench = new SigningBench(activity.getCacheDir())) {
            bench.login();
            // dat is URL-safe base64, and key is the value used later to decipher the stored
            // result.
            String request = new JSONObject().put("op", "sign").put("format", "CAdES").put("key", "k3y4fIrm").put("id", "s1")
                    .put("properties", "").put("algorithm", "SHA256withRSA").put("stservlet", "http://127.0.0.1:8765/afirma/storage")
                    .put("dat", Base64.getUrlEncoder().encodeToString("deal".getBytes(StandardCharsets.US_ASCII))).toString();
            // A concurrent list, because the callback may add entries from a background thread
            // while the test thread reads them; success is the entry "null OK", meaning a null
            // error with data OK.
            List<String> done = new CopyOnWriteArrayList<>();
            new AFirmaSignIntent().signDocument(activity, request, PrefUtils.getCurrentProfile().getPin(), (error, data) -> done.add(error + " " + data));
            for (long end = System.currentTimeMillis() + 20_000; !done.contains("null OK") && System.currentTimeMillis() < end; Thread.sleep(20))
                shadowOf(Looper.getMainLooper()).idle();
            assertTrue(done.contains("null OK"));

            // The stored result is fetched through the retrieve servlet using the id s1 given in
            // the request.
            String stored = new String(new URL("http://127.0.0.1:8765/afirma/retrieve?op=get&v=1_0&id=s1").openStream().readAllBytes(), StandardCharsets.US_ASCII);
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            des.init(Cipher.DECRYPT_MODE, new SecretKeySpec("k3y4fIrm".getBytes(StandardCharsets.US_ASCII), "DES"));
            // The stored text uses URL-safe base64; swapping '_' and '-' back restores the
            // standard alphabet for the MIME decoder, which also tolerates line breaks. DES
            // decryption with the request's key then yields the CMS signed data.
            CMSSignedData p7m = new CMSSignedData(des.doFinal(Base64.getMimeDecoder().decode(stored.replace('_', '/').replace('-', '+'))));
            // The signature must encapsulate the original content, so the signed bytes read back
            // as "deal".
            assertEquals("deal", new String((byte[]) p7m.getSignedContent().getContent(), StandardCharsets.US_ASCII));
        }
    }
}
