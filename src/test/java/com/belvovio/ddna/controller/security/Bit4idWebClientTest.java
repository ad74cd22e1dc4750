package com.belvovio.ddna.controller.security;

import android.content.Intent;
import android.webkit.ClientCertRequest;
import android.webkit.WebView;
import android.widget.EditText;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.RemoteProfile;
import com.belvovio.ddna.standin.StandInServer;
import com.belvovio.ddna.view.BrowserActivity;
import com.belvovio.ddna.view.auth.AuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// As on a device, the app's provider (Bit4idWebClient) comes before the platform's: Robolectric's Conscrypt stays out.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Bit4idWebClientTest {

    /** The WebView's request for a client certificate; it keeps what the app answers. */
    private static class Request extends ClientCertRequest {
        final CountDownLatch answered = new CountDownLatch(1);
        final String host;
        PrivateKey key;
        X509Certificate[] chain;

        Request(String host) { this.host = host; }

        @Override public String[] getKeyTypes() { return new String[]{"RSA"}; }
        @Override public Principal[] getPrincipals() { return null; }
        @Override public String getHost() { return host; }
        @Override public int getPort() { return 8443; }
        @Override public void ignore() { answered.countDown(); }
        @Override public void cancel() { answered.countDown(); }

        @Override
        public void proceed(PrivateKey privateKey, X509Certificate[] chain) {
            this.key = privateKey;
            this.chain = chain;
            answered.countDown();
        }
    }

    /** Waits for the PIN prompt that the browser starts. */
    private static Intent pinPrompt(BrowserActivity browser) throws InterruptedException {
        Intent ask = null;
        for (int i = 0; i < 100 && ask == null; i++, Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            ask = shadowOf(browser).getNextStartedActivity();
        }
        assertEquals(AuthActivity.class.getName(), ask.getComponent().getClassName());
        return ask;
    }

    /**
     * Browsing with a cloud account that signs with an OTP, a site asks for a client certificate: after the PIN
     * prompt the account's authentication certificate is handed over, and the TLS handshake's signature is made by the
     * account's key on the signing server and verifies with that certificate. Another site's prompt, cancelled, turns
     * away that site alone.
     */
    @Test
    public void aSiteAskingForAClientCertificateGetsTheAccountsCertificateAndItsSignature() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            StandInServer.Account account = server.account("alice");
            RemoteProfile alice = new RemoteProfile("loc:alice", account.password);
            alice.reloadCertificates();
            alice.setHasOtpEnabled(true);  // as the sign-in learns it from the server
            alice.setCurrent(true);
            PrefUtils.saveProfile(alice);
            BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
            WebView view = browser.findViewById(R.id.webView);
            Request request = new Request("127.0.0.1");
            shadowOf(view).getWebViewClient().onReceivedClientCertRequest(view, request);
            AuthActivity prompt = Robolectric.buildActivity(AuthActivity.class, pinPrompt(browser)).setup().get();
            ((EditText) prompt.findViewById(R.id.pinEditText)).setText(account.pin);
            ((EditText) prompt.findViewById(R.id.otpEditText)).setText(StandInServer.totp(account.otp, System.currentTimeMillis()));
            prompt.findViewById(R.id.confirmButton).performClick();
            assertTrue(request.answered.await(10, TimeUnit.SECONDS));
            assertEquals(account.key.getPublic(), request.chain[0].getPublicKey());
            assertTrue(request.chain[0].getExtendedKeyUsage().contains("1.3.6.1.5.5.7.3.2"));  // client authentication

            // What the WebView's TLS stack does with the key: it signs the handshake (TLS 1.2, rsa_pkcs1_sha256).
            byte[] handshake = "client hello ... client key exchange".getBytes(StandardCharsets.US_ASCII);
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(request.key);
            signer.update(handshake);
            byte[] signature = signer.sign();
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(request.chain[0]);
            verifier.update(handshake);
            assertTrue(verifier.verify(signature));
            assertEquals(1, server.requests.stream().filter(r -> r.startsWith("POST /signcloud/sign_rsa")).count());

            // Another site's PIN prompt is cancelled: that site is turned away, the authenticated one is not.
            Request other = new Request("other.example.org");
            shadowOf(view).getWebViewClient().onReceivedClientCertRequest(view, other);
            Robolectric.buildActivity(AuthActivity.class, pinPrompt(browser)).setup().get().findViewById(R.id.cancelButton).performClick();
            assertTrue(other.answered.await(10, TimeUnit.SECONDS));
            assertNull(other.chain);
            Request again = new Request("127.0.0.1");
            shadowOf(view).getWebViewClient().onReceivedClientCertRequest(view, again);
            assertTrue(again.answered.await(10, TimeUnit.SECONDS));
            assertEquals(account.key.getPublic(), again.chain[0].getPublicKey());
        }
    }
}
