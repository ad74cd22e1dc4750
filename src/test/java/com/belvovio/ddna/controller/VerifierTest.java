/*
 * Robolectric tests of signature verification on files written to the activity's cache directory,
 * with SigningBench used to log in, sign and build p7m data. One test signs a text file as CAdES
 * and verifies it to a valid report. It then renders that report to PDF and changes one byte of
 * the signed content so that verification fails. The other tests open VerifyActivity on a p7m,
 * parse a report written without whitespace with VerifyXMLParser, and feed unreadable data to
 * Verifier to get a null report and INTERNAL_ERROR.
 */
package com.belvovio.ddna.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;
import android.graphics.pdf.PdfDocument;

import com.belvovio.bit4signtool.SigningBench;
import com.belvovio.bit4signtool.sign.models.SignatureConfiguration.SignatureType;
import com.belvovio.bit4signtool.verifiers.renders.VerifyPDFRenderer;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.verifiers.VerifyXMLParser;
import com.belvovio.ddna.controller.verifiers.nodes.QDigitSign;
import com.belvovio.ddna.controller.verifiers.nodes.XMLNode;
import com.belvovio.ddna.view.VerifyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Verifying a signed file and writing its report, as VerifyActivity's VerifyTask does. */
@RunWith(RobolectricTestRunner.class)
public class VerifierTest {
    /**
     * Each test instance launches one plain activity, which supplies the context and the cache
     * directory every test writes into.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aSignedFileVerifiesValidWithAPdfReportAndATamperedCopyDoesNot() throws Exception {
        File dir = activity.getCacheDir(), in = new File(dir, "contract.txt"), p7m = new File(dir, "contract.txt.p7m");
        Files.write(in.toPath(), "pay 100 EUR".getBytes(StandardCharsets.US_ASCII));
        // The bench is opened on the cache directory and closed by try-with-resources after the
        // tampered copy has been checked.
        try (SigningBench bench = new SigningBench(dir)) {
            bench.login();
            // A return of 0 is what this test treats as success; the signed output is written to
            // contract.txt.p7m beside the input.
            assertEquals(0L, SigningBench.sign(activity, SignatureType.CADES, in, p7m, null));
            Verifier verifier = new Verifier(activity);
            QDigitSign report = verifier.verifyFile(android.net.Uri.fromFile(p7m), null, true);
            assertTrue(SigningBench.valid(report));
            // origFilename keeps the verified file's own name, p7m extension included, and is
            // passed with filedigest to the PDF renderer.
            assertEquals("contract.txt.p7m", verifier.origFilename);

            PdfDocument pdf = new VerifyPDFRenderer(activity, verifier.origFilename, verifier.filedigest).render(report);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pdf.writeTo(out);
            pdf.close();
            // ISO-8859-1 maps every byte to one char, so the header check works on binary PDF
            // output.
            assertTrue(new String(out.toByteArray(), StandardCharsets.ISO_8859_1).startsWith("%PDF"));

            byte[] bytes = Files.readAllBytes(p7m.toPath());
            String s = new String(bytes, StandardCharsets.ISO_8859_1);
            // The signed text is found by plain search in the p7m bytes. Adding 4 skips "pay " and
            // lands on the 1 of 100, which becomes 9, so the copy reads "pay 900".
            int at = s.indexOf("pay 100") + 4;
            bytes[at] = '9';
            File tampered = new File(dir, "tampered.p7m");
            Files.write(tampered.toPath(), bytes);
            QDigitSign bad = SigningBench.verify(activity, tampered);
            // The tampered copy must still parse into a report with valid data, so the failure
            // comes from the signature check and not from unreadable input.
            assertTrue(bad != null && bad.hasValidData());
            assertFalse(SigningBench.valid(bad));
        }
    }

    @Test
    public void theVerifyScreenShowsTheReportOfASignedFile() throws Exception {
        File p7m = new File(activity.getCacheDir(), "deal.txt.p7m");
        try (SigningBench bench = new SigningBench(activity.getCacheDir())) {
            // p7m builds signed bytes for the given content; the bench is closed before the screen
            // opens.
            Files.write(p7m.toPath(), bench.p7m("deal".getBytes(StandardCharsets.US_ASCII)));
        }
        VerifyActivity screen = Robolectric.buildActivity(VerifyActivity.class,
                new Intent().putExtra(Intent.EXTRA_STREAM, Uri.fromFile(p7m))).setup().get();
        TextView page = screen.findViewById(R.id.currentPage);
        // The report is rendered in the background, so the looper is idled up to 100 times at 50
        // ms, about 5 s, until the page counter has text.
        for (int i = 0; i < 100 && page.getText().length() == 0; i++, Thread.sleep(50)) ShadowLooper.idleMainLooper();
        assertEquals("deal.txt.p7m", ((TextView) screen.findViewById(R.id.fileNameView)).getText().toString());
        // The counter is expected to read current page, a slash, then the total, so the first page
        // begins with "1/".
        assertTrue(page.getText().toString().startsWith("1/"));
    }

    @Test
    public void aReportWrittenWithoutWhitespaceKeepsEveryElement() throws Exception {
        // Every element is written back to back with no text between tags, and certificate is
        // empty, so the parser must not skip or merge siblings that no whitespace separates.
        String xml = "<QDigitSign><signature filename=\"a.txt\" signatureLevel=\"1\"><subject><CN>bob</CN></subject>"
                + "<issuer><CN>CA</CN></issuer><policyInformationList><policyInformation><policyID>1.2</policyID>"
                + "</policyInformation></policyInformationList><serialNumber>12</serialNumber><certificate></certificate>"
                + "</signature></QDigitSign>";
        // Nodes are grouped by level in map; the signature with signatureLevel 1 is expected as
        // the first node of level 1.
        XMLNode node = new VerifyXMLParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.US_ASCII))).map.get(1).get(0);
        assertEquals("bob", node.subject.get("CN"));
        assertEquals("CA", node.issuer.get("CN"));
        assertEquals("12", node.textnodes.get("serialNumber"));
        // An empty certificate element leaves the certificate field null instead of failing the
        // parse.
        assertEquals(null, node.certificate);
    }

    @Test
    public void aFileTheVerifierCannotReadGivesNoReportAndAnError() throws Exception {
        File junk = new File(activity.getCacheDir(), "junk.p7m");
        Files.write(junk.toPath(), "not a signature".getBytes(StandardCharsets.US_ASCII));
        Verifier verifier = new Verifier(activity);
        // Data that is not a signature yields a null report, and the reason is kept in the
        // verifier's error field.
        assertEquals(null, verifier.verifyFile(android.net.Uri.fromFile(junk), null, true));
        assertEquals(com.belvovio.ddna.controller.utils.FileUtils.FILE_ACCESS_ERROR.INTERNAL_ERROR, verifier.error);
    }
}
