package com.belvovio.bit4signtool.sign.signer;

import android.app.Activity;

import com.belvovio.bit4signtool.SigningBench;
import com.belvovio.bit4signtool.exceptions.CryptokiException;
import com.belvovio.bit4signtool.sign.models.SignatureConfiguration.SignatureType;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.controller.verifiers.nodes.QDigitSign;
import com.belvovio.ddna.controller.exception.ErrorMessage;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.RemoteProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Signing a file as FileSignerActivity does it (SignFileTask, the profile's certificate selector, the signers). */
@RunWith(RobolectricTestRunner.class)
public class FileSignerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final File dir = activity.getCacheDir();
    private SigningBench bench;

    @Before
    public void start() throws Exception {
        bench = new SigningBench(dir);
        bench.login();
    }

    @After
    public void stop() {
        bench.close();
    }

    private File file(String name, String content) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        return f;
    }

    @Test
    public void padesAddsASignatureByIncrementalUpdateThatVerifies() throws Exception {
        File pdf = file("doc.pdf", SigningBench.minimalPdf());
        File out = new File(dir, "doc_signed.pdf");
        assertEquals(0L, SigningBench.sign(activity, SignatureType.PADES, pdf, out, null));
        byte[] signed = Files.readAllBytes(out.toPath()), original = Files.readAllBytes(pdf.toPath());
        assertArrayEquals(original, Arrays.copyOf(signed, original.length));
        assertTrue(new String(signed, StandardCharsets.ISO_8859_1).contains("/SubFilter /ETSI.CAdES.detached"));
        assertTrue(SigningBench.valid(SigningBench.verify(activity, out)));
    }

    @Test
    public void xadesWithATimestampProviderSignsTheXmlAndStampsTheSignature() throws Exception {
        File out = new File(dir, "data_signed.xml");
        assertEquals(0L, SigningBench.sign(activity, SignatureType.XADES, file("data.xml", "<data><a>1</a></data>"), out,
                SigningBench.tsa(activity)));
        assertTrue(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).contains("SignatureValue"));
        assertEquals(1, bench.requests.stream().filter(r -> r.startsWith("tsa ")).count());
        QDigitSign report = SigningBench.verify(activity, out);
        assertTrue(SigningBench.valid(report));
        assertNotNull(((com.belvovio.ddna.controller.verifiers.nodes.SignatureNode) report.map.firstEntry().getValue().get(0)).signatureTimeStamp);
    }

    @Test
    public void aProfileWithoutCertificatesIsRefusedBeforeSigning() throws Exception {
        PrefUtils.removeAllProfiles();
        RemoteProfile empty = new RemoteProfile("loc:bob", "pw");
        empty.setPin("ab12cd34");
        PrefUtils.saveProfile(empty);
        File out = new File(dir, "x.txt.p7m");
        assertEquals((long) CryptokiException.CERTIFICATE_NOT_FOUND, SigningBench.sign(activity, SignatureType.CADES, file("x.txt", "x"), out, null));
        assertTrue(!out.exists() && bench.requests.stream().noneMatch(r -> r.startsWith("/signcloud/sign_rsa")));
    }

    @Test
    public void aWrongPinIsRefusedByTheSigningServerWithTheCodeTheAppMaps() throws Exception {
        Profile profile = PrefUtils.getCurrentProfile();
        profile.setPin("zz99yy88");
        PrefUtils.saveProfile(profile);
        assertEquals(ErrorMessage.CLOUD_PIN_INVALID.longValue(),
                SigningBench.sign(activity, SignatureType.CADES, file("y.txt", "y"), new File(dir, "y.txt.p7m"), null));
    }
}
