/*
 * Lets signing tests start a StandInServer and log in its account "bob" as the current profile
 * saved through PrefUtils. They can then drive the app's signing and verification code against it.
 * run executes a CryptokiAsyncTask, waits up to 20 seconds, then idles the Robolectric main looper
 * so the completion listener has stored its result before it is read. Other helpers build inputs:
 * an attached CMS signed with the account's key and a minimal one-page PDF. close stops the
 * server, so one bench per test is closed in @After.
 */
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
import com.belvovio.ddna.standin.StandInServer;

import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.File;
import java.util.AbstractList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for the signing jobs: the stand-in server (StandInServer: signing server, TSA, documents, the CA that
 * qdigitsign.trust names) with its account "bob"; the profile logged in as the app does it; the app's sign / verify
 * entry points.
 */
public class SigningBench implements AutoCloseable {
    public final StandInServer server;
    /** The server's requests as "path body", a TSA request as "tsa <imprint in hex>". */
    public final List<String> requests;
    /** Files under /web/: GET serves them, POST stores the body (of a multipart body, its file part). */
    public final Map<String, byte[]> web;
    private final StandInServer.Account account;

    public SigningBench(File dir) throws Exception {
        server = StandInServer.start();
        account = server.account("bob");
        // The server's own map, not a copy, so entries put here are what the server serves.
        web = server.web;
        // A live view: each get reads the server's list at that moment, so requests made after
        // construction show up. A string such as "X /tsa ab12" loses its first word and space,
        // giving "/tsa ab12", then its slash, giving "tsa ab12".
        requests = new AbstractList<String>() {
            @Override public String get(int i) {
                String r = server.requests.get(i).replaceFirst("^\\S+ ", "");
                return r.startsWith("/tsa ") ? r.substring(1) : r;
            }
            @Override public int size() { return server.requests.size(); }
        };
    }

    /** Logs in the "loc:" cloud account as ProfileAuthenticationActivity and AuthActivity do: certificates, PIN, current. */
    public RemoteProfile login() throws Exception {
        // saveProfile comes last, so the stored profile already has certificates, PIN and the
        // current flag.
        RemoteProfile profile = new RemoteProfile("loc:" + account.name, account.password);
        profile.reloadCertificates();
        profile.setPin(account.pin);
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
        // The PIN comes from the stored current profile, so a test that changes and saves the PIN
        // before calling sign signs with that PIN.
        c.setPin(PrefUtils.getCurrentProfile().getPin());
        c.setTimestampProviderModel(tsa);
        // The current profile is read again from PrefUtils and passed as the task's second
        // parameter.
        AsyncTaskResult<Long> r = run(new SignFileTask(activity, "signing"), c, PrefUtils.getCurrentProfile());
        // A task exception is rethrown, so a returned value always comes from a run without one. 0
        // means signed; other values are error codes such as
        // CryptokiException.CERTIFICATE_NOT_FOUND or the code for a refused PIN.
        if (r.getException() != null) throw r.getException();
        return r.getValue();
    }

    @SafeVarargs
    public static <P, R> AsyncTaskResult<R> run(CryptokiAsyncTask<P, R> task, P... params) throws Exception {
        // A one-element array lets the lambda store the result, since a local cannot be reassigned
        // from it.
        Object[] got = new Object[1];
        task.setTaskCompletedListener(result -> got[0] = result);
        // Blocks until the background work ends, or throws TimeoutException after 20 seconds.
        task.execute(params).get(20, TimeUnit.SECONDS);
        // Runs pending main-looper work so a listener called there has fired; without it got[0]
        // could still be null.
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
        // A null report, or one without valid data, fails before any node is looked at.
        if (report == null || !report.hasValidData()) return false;
        // Every node on every level must pass; the first error or bad legal reference returns
        // false.
        for (List<XMLNode> level : report.map.values())
            for (XMLNode n : level)
                if (!n.detailedErrors.errors.isEmpty() || !n.isLegalReferenceValid) return false;
        return true;
    }

    /** A CAdES file made outside the app (attached CMS by the same key), as a web page would hand one over. */
    public byte[] p7m(byte[] content) throws Exception {
        org.spongycastle.cms.CMSSignedDataGenerator g = new org.spongycastle.cms.CMSSignedDataGenerator();
        // The account's signing certificate is the signer's identity and is also embedded below,
        // so a verifier finds it inside the file.
        g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(account.key.getPrivate()), account.sign));
        g.addCertificate(new org.spongycastle.cert.jcajce.JcaX509CertificateHolder(account.sign));
        // true encapsulates the content, so the CMS carries the signed bytes itself.
        return g.generate(new org.spongycastle.cms.CMSProcessableByteArray(content), true).getEncoded();
    }

    /** A one-page PDF with a classic cross-reference table. */
    public static String minimalPdf() {
        // Objects 1 to 3: catalog, page tree and a single page with no content stream.
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >>"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        // Entry 0 is the free-list head; "0 4" counts it plus the three objects.
        StringBuilder xref = new StringBuilder("xref\n0 4\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            // Each offset is taken before its object is appended, so it points at that object's "n
            // 0 obj" line. The first one follows the 9 characters of "%PDF-1.4\n", giving
            // 0000000009. Each entry is 20 characters, and offsets are counted in characters.
            xref.append(String.format("%010d 00000 n \n", b.length()));
            b.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        // The objects end where the "xref" keyword begins, and startxref must give that offset.
        int start = b.length();
        return b.append(xref).append("trailer\n<< /Size 4 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n").toString();
    }

    @Override
    public void close() {
        server.close();
    }
}
