/*
 * Handles a WebView's page events and its TLS client-certificate requests. For a certificate
 * request it shows a progress dialog. On a background thread it then asks for the PIN through
 * AuthActivity, unless the host matches the last one served, and waits on a shared lock until the
 * PIN screen accepts or cancels. It then picks an authentication certificate and answers the
 * request with a Bit4idPrivateKey, whose signatures go through the provider installed in the
 * static block. Page start, end and error events go to an optional listener, and some load errors
 * are retried by reloading the URL. The lock, condition, toIgnore and lastHost are static, so
 * every client shares them.
 */
package com.belvovio.ddna.controller.security;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.CrashHandler;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.exception.DigitalSignatureException;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.model.GAnalyticsEvent;
import com.belvovio.ddna.model.HistoryElement;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.RemoteProfile;
import com.belvovio.ddna.view.CustomProgressDialog;
import com.belvovio.ddna.view.ShowMessageActivity;
import com.belvovio.ddna.view.TaskActivity;
import com.belvovio.ddna.view.auth.AuthActivity;

import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.Date;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Bit4idWebClient extends WebViewClient {
    private static String TAG = Bit4idWebClient.class.getSimpleName();
    private TaskActivity context;
    /**
     * Host that last got a certificate; a request from the same host skips the PIN prompt, and
     * loading the home page resets it to empty.
     */
    private static String lastHost = "";
    private OnPageLoadListener pageLoadListener;
    /**
     * The background thread waits on ready while the PIN listener, a static class, signals it.
     */
    private static final Lock lock = new ReentrantLock();
    private static final Condition ready  = lock.newCondition();
    /**
     * Set when the PIN prompt is cancelled and checked after the wait, then cleared as the request
     * is ignored; it is shared by all clients.
     */
    private static Boolean toIgnore = false;
    /**
     * Counts retries made by the legacy onReceivedError; it is reset to 0 whenever the PIN screen
     * is opened and is limited by MAX_RETRY.
     */
    private int retryCount;
    private static final int MAX_RETRY=5;

    public interface OnPageLoadListener {
        void onPageLoadStart(String url);
        void onPageLoadError(String url, int errorCode);
        void onPageLoadEnd(String url);
    }

    static {
        try {
            // The delegate is created before this provider is installed, so it comes from a
            // provider already present; if that lookup fails, the provider is not inserted either.
            // Position 1 puts this provider first, so a Signature for a Bit4idPrivateKey is served
            // by it.
            Bit4idSecurityProvider.setSignature(Signature.getInstance("NONEwithRSA"));
            Security.insertProviderAt(new Bit4idSecurityProvider(),1);
        } catch (NoSuchAlgorithmException e) {
            Logger.error(TAG,e.getMessage());
        }
    }

    public Bit4idWebClient(TaskActivity context) {
        super();
        this.context = context;
    }

    /**
     * Called from the PIN screen. Each path takes the lock first, so it cannot signal before the
     * waiting thread has reached await and released the lock.
     */
    private static class OnRequestPinListenerImpl implements AuthActivity.OnRequestPinListener{

        @Override
        public void onAccept(String pin) {
            lock.lock();
            CryptokiProvider.getInstance().setPin(pin);
            // The key signs through the current profile (Bit4idPrivateKey.sign), with its PIN.
            Profile profile = PrefUtils.getCurrentProfile();
            profile.setPin(pin);
            PrefUtils.saveProfile(profile);
            ready.signal();
            lock.unlock();
        }

        @Override
        public void onCancel() {
            lock.lock();
            toIgnore = true;
            ready.signal();
            lock.unlock();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public void onReceivedClientCertRequest(WebView view, final ClientCertRequest request) {
        // The progress dialog is created in onPreExecute on the UI thread and dismissed in
        // onPostExecute, whatever doInBackground returned.
        AsyncTask<ClientCertRequest, String, Integer> asyncTask = new AsyncTask<ClientCertRequest, String, Integer>() {
            CustomProgressDialog pd=null;

            @Override
            protected void onPreExecute() {
                pd = new CustomProgressDialog(context);
                pd.setCanceledOnTouchOutside(false);
                pd.setMessage(context.getString(R.string.reading_certificates));
                pd.setCancelable(false);
                pd.show();
            }

            @Override
            protected Integer doInBackground(ClientCertRequest... clientCertRequests) {
                try {
                    // Returns -1 only when no request was passed; the execute call below always
                    // passes one.
                    if (clientCertRequests.length == 0) {
                        request.ignore();
                        return -1;
                    }

                    // The PIN is asked for only when the host differs from lastHost; a repeat
                    // request from the same host goes straight to certificate selection.
                    if (!clientCertRequests[0].getHost().equals(lastHost)) {
                        toIgnore = false;
                        // The lock is taken before the PIN screen starts, so the listener's signal
                        // cannot come before await. await releases the lock while sleeping and
                        // takes it back on waking.
                        lock.lock();

                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                retryCount=0;
                                Intent intent = new Intent(context, AuthActivity.class);
                                intent.putExtra("PINLISTENER",new OnRequestPinListenerImpl());
                                context.startActivity(intent);

                            }
                        });

                        try {
                            ready.await();
                        } catch (InterruptedException e) {
                            // An interrupt also ends the wait: the lock is released and the code
                            // goes on to the toIgnore check.
                            e.printStackTrace();
                        } finally {
                            lock.unlock();
                        }

                    }

                    // Set by onCancel: the request is ignored and lastHost is left unchanged, so
                    // the next request from that host asks for the PIN again.
                    if (toIgnore) {
                        toIgnore = false;
                        request.ignore();
                        return 0;
                    }
                    lastHost = clientCertRequests[0].getHost();
                    CryptokiCertificate cryptokiCertificate = CertificateSelector.select(CertificateSelector.CertificateUsage.AUTHENTICATION);

                    if (cryptokiCertificate != null) {
                        PrefUtils.saveHistoryElement(
                                new HistoryElement(
                                        Constants.Type.SSLAUTH,
                                        request.getHost(),
                                        new Date()
                                )
                        );

                        X509Certificate cert = cryptokiCertificate.getX509Certificate();

                        // The cast to RSAKey throws for a non-RSA certificate key, which ends in
                        // the catch block like any other error.
                        Bit4idPrivateKey pvK = new Bit4idPrivateKey(
                                context,((RSAKey) cert.getPublicKey()).getModulus(),
                                cryptokiCertificate.getCkaId()
                        );

                        // The WebView is handed the key and a one-certificate chain for this
                        // request.
                        request.proceed(pvK, new X509Certificate[]{cert});

                        Profile profile=PrefUtils.getCurrentProfile();
                        Bit4Application.log(GAnalyticsEvent.authentication(
                                "com.belvovio.digitaldna",
                                profile instanceof RemoteProfile?context.getString(R.string.analitics_remote_provider):profile.getName(),
                                cryptokiCertificate.getIssuerName(),
                                lastHost,
                                true));

                    }
                    else{

                        // A missing authentication certificate is reported as an error through the
                        // catch block below.
                        throw new DigitalSignatureException(context,DigitalSignatureException.ERROR_CERT_NOT_FOUND);

                    }
                } catch (Exception e) {
                    CrashHandler.logException(e);
                    e.printStackTrace();

                    // Every failure ends by ignoring the request and showing the exception message
                    // in ShowMessageActivity on the UI thread.
                    request.ignore();
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ShowMessageActivity activity = new ShowMessageActivity();
                            Intent intent = new Intent(context, ShowMessageActivity.class);
                            intent.putExtra("ERROR", true);
                            intent.putExtra("MESSAGE", e.getMessage());
                            context.startActivity(intent);
                        }
                    });
                }
                return 0;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                if(pd!=null && pd.isShowing()){
                    pd.dismiss();
                }
            }
        };

        // Without a profile holding an authentication certificate, no task runs: the request is
        // ignored at once and an error screen is shown.
        if(PrefUtils.hasProfilesWithAuthCertificate()) {
            asyncTask.execute(request);
        }else {
            request.ignore();
            ShowMessageActivity activity = new ShowMessageActivity();
            Intent intent = new Intent(context, ShowMessageActivity.class);
            intent.putExtra("ERROR", true);
            intent.putExtra("MESSAGE", context.getString(R.string.no_profile_found));
            context.startActivity(intent);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if(pageLoadListener != null) {
            pageLoadListener.onPageLoadEnd(url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Loading the bundled home page (matched without regard to case) clears the WebView's
        // stored client-certificate choices and lastHost, so the next site asks for a certificate
        // and a PIN again.
        if (url.equalsIgnoreCase("file:///android_asset/homepage/home.html")){
            WebView.clearClientCertPreferences(null);
            lastHost = "";
        }

        if(pageLoadListener != null) {
            pageLoadListener.onPageLoadStart(url);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        Logger.error(TAG, "onReceivedHttpError");
        Logger.error("request:", String.valueOf(request.getRequestHeaders()));
        Logger.error("errorResponse:", String.valueOf(errorResponse.getStatusCode()));

        if(pageLoadListener != null) {
            pageLoadListener.onPageLoadError(view.getUrl(), errorResponse.getStatusCode());
        }

    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        Logger.error(TAG, "onReceivedError");
        Logger.error(TAG, request.getMethod());
        Logger.error(TAG,request.getRequestHeaders().toString());
        // WebResourceError.getErrorCode exists only from API 23, so older devices report -1 to the
        // listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            Logger.error(TAG,String.valueOf(error.getErrorCode()));
        }
        if(pageLoadListener != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                pageLoadListener.onPageLoadError(view.getUrl(), error.getErrorCode());
            }
            else{
                pageLoadListener.onPageLoadError(view.getUrl(), -1);
            }

        }
    }

    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        Logger.error(TAG, "onReceivedError");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            Logger.error(TAG,String.valueOf(errorCode));
        }

        // WebViewClient.ERROR_UNKNOWN (-1) together with net::ERR_FAILED just stops loading, with
        // no retry and no listener call.
        if (errorCode == -1 && description.equals("net::ERR_FAILED")){
            view.stopLoading();
        }
        else {
            // Other errors load a blank page and then reload the failing URL after 100 ms, up to
            // MAX_RETRY times; once retryCount reaches 5, the listener gets the error instead.
            // retryCount grows only when the delayed reload runs.
            if (retryCount < MAX_RETRY) {
                view.stopLoading();
                view.loadUrl("about:blank");
                // Handler() binds to the looper of the calling thread, here the thread that
                // delivers WebView callbacks.
                final Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ errorCode: " + errorCode + " retry count: " + retryCount + " url: " + failingUrl);
                        view.loadUrl(failingUrl);
                        retryCount++;
                    }
                }, 100);
            }
            else {
                if (pageLoadListener != null) {
                    pageLoadListener.onPageLoadError(failingUrl, errorCode);
                }
            }

        }


    }

    @Deprecated
    public WebResourceResponse shouldInterceptRequest(WebView view, String url)  {
        // Only plain http URLs are offered to forceHttpsRequest; a null result falls through to
        // the default handling.
        if(url.startsWith("http://")) {
            WebResourceResponse response = forceHttpsRequest(url);

            if(response != null) {
                return response;
            }
        }

        return super.shouldInterceptRequest(view, url);

    }

    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)  {
        return super.shouldInterceptRequest(view, request);
    }

    private WebResourceResponse forceHttpsRequest(String originalUrl) {

        // Always returns null, so every request is left to the WebView.
        return null;
    }

    public void setPageLoadListener(OnPageLoadListener listener) {
        this.pageLoadListener = listener;
    }
}
