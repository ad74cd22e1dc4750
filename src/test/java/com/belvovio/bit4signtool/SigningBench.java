package com.belvovio.bit4signtool;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import com.belvovio.bit4signtool.sign.models.SignatureConfiguration;
import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel;
import com.belvovio.ddna.controller.Verifier;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.controller.task.SignFileTask;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.controller.verifiers.nodes.QDigitSign;
import com.belvovio.ddna.controller.verifiers.nodes.XMLNode;
import com.belvovio.ddna.model.RemoteProfile;
import com.belvovio.ddna.model.configuration.FileInfo;
import com.sun.net.httpserver.HttpExchange;
import com.belvovio.ddna.LocalServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.oiw.OIWObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.*;
import org.spongycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.spongycastle.asn1.x509.qualified.QCStatement;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.tsp.TSPAlgorithms;
import org.spongycastle.tsp.TimeStampRequest;
import org.spongycastle.tsp.TimeStampResponseGenerator;
import org.spongycastle.tsp.TimeStampTokenGenerator;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for the signing jobs: a software key and a qualified certificate issued by a test CA (the trust anchor of
 * the verifier, setting qdigitsign.trust), held by the remote signing server of a "loc:" account and by a RFC 3161
 * TSA, both answering on the `_loc` address (127.0.0.1:8765, /signcloud and /tsa); the profile logged in as the app
 * does it; and the app's sign / verify entry points.
 */
public class SigningBench implements AutoCloseable {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public volatile int tsaStatus = 200;
    /** Files under /web/: GET serves them, POST stores the body. */
    public final java.util.Map<String, byte[]> web = new java.util.concurrent.ConcurrentHashMap<>();
    public final X509Certificate cert;
    private final KeyPair key;
    private final HttpServer server;

    public SigningBench(File dir) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        KeyPair ca = g.generateKeyPair();
        key = g.generateKeyPair();
        KeyPair tsa = g.generateKeyPair();
        X509Certificate caCert = issue("CN=Test CA", ca.getPublic(), ca, "CN=Test CA", new BasicConstraints(true), null, null);
        cert = issue("CN=Alice Signer", key.getPublic(), ca, "CN=Test CA",
                null, null,
                new DERSequence(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance)));
        X509Certificate tsaCert = issue("CN=Test TSA", tsa.getPublic(), ca, "CN=Test CA", null,
                new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping), null);
        File anchor = new File(dir, "ca.der");
        Files.write(anchor.toPath(), caCert.getEncoded());
        System.setProperty("qdigitsign.trust", anchor.getPath());
        server = LocalServer.bind(50);
        on("/signcloud/get_objects", ex -> reply(ex, 200, new JSONObject().put("result", new JSONArray()
                .put(new JSONObject().put("data", b64(cert.getEncoded())).put("ckaid", "01").put("label", "sign"))).toString()));
        on("/signcloud/sign_rsa", ex -> {
            JSONObject req = new JSONObject(body(ex));
            Signature s = Signature.getInstance("NONEwithRSA");
            s.initSign(key.getPrivate());
            s.update(Base64.getMimeDecoder().decode(req.getString("data")));
            reply(ex, 200, new JSONObject().put("error", JSONObject.NULL).put("result", b64(s.sign())).toString());
        });
        on("/tsa", ex -> {
            TimeStampRequest req = new TimeStampRequest(ex.getRequestBody().readAllBytes());
            requests.add("tsa " + new BigInteger(1, req.getMessageImprintDigest()).toString(16));
            TimeStampTokenGenerator tg = new TimeStampTokenGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(tsa.getPrivate()), tsaCert),
                    new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                    new ASN1ObjectIdentifier("1.2.3.4"));
            byte[] tsr = new TimeStampResponseGenerator(tg, TSPAlgorithms.ALLOWED).generate(req, BigInteger.valueOf(System.nanoTime()), new Date()).getEncoded();
            ex.getResponseHeaders().add("Content-Type", "application/timestamp-reply");
            ex.sendResponseHeaders(tsaStatus, tsr.length);
            ex.getResponseBody().write(tsr);
            ex.close();
        });
        on("/web/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (ex.getRequestMethod().equals("POST")) web.put(path, ex.getRequestBody().readAllBytes());
            byte[] b = ex.getRequestMethod().equals("POST") ? new byte[0] : web.get(path);
            ex.sendResponseHeaders(b == null ? 404 : 200, b == null || b.length == 0 ? -1 : b.length);
            if (b != null && b.length > 0) ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
    }

    private interface Handler { void handle(HttpExchange ex) throws Exception; }

    private void on(String path, Handler h) {
        server.createContext(path, ex -> {
            try {
                h.handle(ex);
            } catch (Exception e) {
                ex.sendResponseHeaders(500, -1);
                ex.close();
            }
        });
    }

    private static X509Certificate issue(String subject, PublicKey pub, KeyPair issuer, String issuerName, BasicConstraints bc,
                                         ExtendedKeyUsage eku, DERSequence qc) throws Exception {
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuerName), BigInteger.valueOf(System.nanoTime()),
                new Date(System.currentTimeMillis() - 86_400_000L), new Date(System.currentTimeMillis() + 365 * 86_400_000L), new X500Name(subject), pub);
        if (bc != null) b.addExtension(Extension.basicConstraints, true, bc);
        if (eku != null) b.addExtension(Extension.extendedKeyUsage, true, eku);
        if (qc != null) {
            b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
            b.addExtension(Extension.qCStatements, false, qc);
        }
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuer.getPrivate())));
    }

    private static String b64(byte[] b) { return Base64.getEncoder().encodeToString(b); }

    private String body(HttpExchange ex) throws java.io.IOException {
        String b = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(ex.getRequestURI().getPath() + " " + b);
        return b;
    }

    private static void reply(HttpExchange ex, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** Logs in the "loc:" cloud account as ProfileAuthenticationActivity and AuthActivity do: certificates, PIN, current. */
    public RemoteProfile login() throws Exception {
        RemoteProfile profile = new RemoteProfile("loc:alice", "pw");
        profile.reloadCertificates();
        profile.setPin("ab12cd34");
        profile.setCurrent(true);
        PrefUtils.saveProfile(profile);
        return profile;
    }

    /** The TSA provider the signing and timestamp screens hand over, at the address the staticTimestamp setting names. */
    public static TimestampProviderModel tsa(Activity activity) {
        return new TimestampProviderModel("Local TSA", ConfigurationManager.getStaticTimestamp(activity), null, null, null, false, false);
    }

    /** Signs as FileSignerActivity does: SignFileTask with the current profile; returns the task's value (0 = signed). */
    public static long sign(Activity activity, SignatureConfiguration.SignatureType type, File input, File output,
                            TimestampProviderModel tsa) throws Exception {
        SignatureConfiguration c = new SignatureConfiguration();
        c.setType(type);
        c.setFileToSignPath(new FileInfo(input.getName(), input.getPath(), null, input.length()));
        c.setSignedFilePath(output.getPath());
        c.setPin(PrefUtils.getCurrentProfile().getPin());
        c.setTimestampProviderModel(tsa);
        AsyncTaskResult<Long> r = run(new SignFileTask(activity, "signing"), c, PrefUtils.getCurrentProfile());
        if (r.getException() != null) throw r.getException();
        return r.getValue();
    }

    @SafeVarargs
    public static <P, R> AsyncTaskResult<R> run(CryptokiAsyncTask<P, R> task, P... params) throws Exception {
        Object[] got = new Object[1];
        task.setTaskCompletedListener(result -> got[0] = result);
        task.execute(params).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        @SuppressWarnings("unchecked") AsyncTaskResult<R> result = (AsyncTaskResult<R>) got[0];
        return result;
    }

    /** Verifies as VerifyActivity does. */
    public static QDigitSign verify(Activity activity, File file) {
        return new Verifier(activity).verifyFile(Uri.fromFile(file), null, true);
    }

    /** Valid: every node of the report has no error and a good legal reference. */
    public static boolean valid(QDigitSign report) {
        if (report == null || !report.hasValidData()) return false;
        for (List<XMLNode> level : report.map.values())
            for (XMLNode n : level)
                if (!n.detailedErrors.errors.isEmpty() || !n.isLegalReferenceValid) return false;
        return true;
    }

    /** A CAdES file made outside the app (attached CMS by the same key), as a web page would hand one over. */
    public byte[] p7m(byte[] content) throws Exception {
        org.spongycastle.cms.CMSSignedDataGenerator g = new org.spongycastle.cms.CMSSignedDataGenerator();
        g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate()), cert));
        g.addCertificate(new org.spongycastle.cert.jcajce.JcaX509CertificateHolder(cert));
        return g.generate(new org.spongycastle.cms.CMSProcessableByteArray(content), true).getEncoded();
    }

    /** A one-page PDF with a classic cross-reference table. */
    public static String minimalPdf() {
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >>"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 4\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            xref.append(String.format("%010d 00000 n \n", b.length()));
            b.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int start = b.length();
        return b.append(xref).append("trailer\n<< /Size 4 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n").toString();
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty("qdigitsign.trust");
    }
}
