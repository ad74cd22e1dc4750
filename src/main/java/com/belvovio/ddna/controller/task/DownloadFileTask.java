/*
 * One-shot fetch from an AutoFirma retrieve servlet. doInBackground posts a form body naming the
 * file id and keeps any exception in a field. onPostExecute then picks the listener callback from
 * the outcome. The static post helper sends a URL-encoded form, reads the whole answer into memory
 * and always disconnects.
 */
package com.belvovio.ddna.controller.task;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Fetches the data an AutoFirma page left on its retrieve servlet ("op=get&v=1_0&id=...") and
 * hands it to the listener on the UI thread; an "ERR-" answer or a failed request is an error.
 */
public class DownloadFileTask extends AsyncTask<Void, Void, byte[]> {

    public interface DownloadDataListener {
        void onDownloadingDataSuccess(byte[] data);

        void onDownloadingDataError(String message, Throwable throwable);
    }

    private final String fileId;
    private final URL retrieveServletUrl;
    private final DownloadDataListener listener;
    /**
     * Written only on the background thread when the request fails. It is read in onPostExecute,
     * which AsyncTask runs after doInBackground.
     */
    private Exception error;

    public DownloadFileTask(String fileId, URL retrieveServletUrl, DownloadDataListener listener) {
        this.fileId = fileId;
        this.retrieveServletUrl = retrieveServletUrl;
        this.listener = listener;
    }

    /** Posts an AutoFirma servlet request and returns the answer body. */
    static byte[] post(URL url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try {
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // getInputStream throws for an HTTP error status, so such answers arrive as an
            // exception and not as a body.
            try (InputStream in = c.getInputStream()) {
                HttpDownloadTask.copy(in, bytes);
            }
            return bytes.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    @Override
    protected byte[] doInBackground(Void... voids) {
        try {
            // The id is URL-encoded so that characters such as & or = cannot split the form
            // fields.
            return post(retrieveServletUrl, "op=get&v=1_0&id=" + URLEncoder.encode(fileId, "UTF-8"));
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(byte[] data) {
        // Null here means the request threw; the stored exception goes along with a fixed message.
        // A servlet error text goes without a throwable.
        if (data == null)
            listener.onDownloadingDataError("Unable to download the data", error);
        else if (new String(data).startsWith("ERR-"))
            listener.onDownloadingDataError(new String(data).trim(), null);
        else
            listener.onDownloadingDataSuccess(data);
    }
}
