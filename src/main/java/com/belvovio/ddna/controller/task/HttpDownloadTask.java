/*
 * Fetches params[0] and streams the body into the file at params[1], reporting every outcome as a
 * Long rather than an exception. The open and copy helpers are package-level and HttpUploadTask
 * reuses them, so both directions share the timeouts and the cookie handling.
 */
package com.belvovio.ddna.controller.task;

import android.app.Activity;
import android.webkit.CookieManager;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL (with the browser's cookies for it) to a file. Parameters: URL, destination
 * path. Value: 0 on success, else the HTTP status, or -1 when the transfer failed.
 */
public class HttpDownloadTask extends CryptokiAsyncTask<String, Long> {

    public HttpDownloadTask(Activity context, String description) {
        super(context, description);
    }

    /**
     * Builds the connection but does not connect it. The app-wide timeout is set for both connect
     * and read, and any WebView cookies stored for this exact URL are attached.
     */
    static HttpURLConnection open(String url) throws java.io.IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(com.belvovio.ddna.Constants.WEB_TIMEOUT);
        c.setReadTimeout(com.belvovio.ddna.Constants.WEB_TIMEOUT);
        try {
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) c.setRequestProperty("Cookie", cookies);
        } catch (RuntimeException e) {
            // no WebView cookie store on this device: go without cookies
        }
        return c;
    }

    /**
     * Streams through an 8 KiB buffer until read reports end of stream. Neither stream is closed
     * here; closing stays with the caller.
     */
    static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    @Override
    protected AsyncTaskResult<Long> doInBackground(String... params) {
        HttpURLConnection c = null;
        try {
            c = open(params[0]);
            int code = c.getResponseCode();
            // Any status other than 200 is returned as the value, and the destination file is
            // never opened then. For example, a 404 yields 404L and leaves no file behind.
            if (code != HttpURLConnection.HTTP_OK) return new AsyncTaskResult<>((long) code);
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(params[1])) {
                copy(in, out);
            }
            return new AsyncTaskResult<>(0L);
        } catch (Exception e) {
            e.printStackTrace();
            return new AsyncTaskResult<>(-1L);
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
