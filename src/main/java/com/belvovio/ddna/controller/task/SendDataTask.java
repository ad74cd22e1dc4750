/*
 * Posts the URL-encoded session id and data to the storage servlet on a background thread, then
 * hands the outcome to the listener on the main thread. The error field is written in
 * doInBackground and read in onPostExecute, and AsyncTask always runs these two in that order.
 */
package com.belvovio.ddna.controller.task;

import android.os.AsyncTask;

import com.belvovio.ddna.controller.intent.SignIntent;

import java.net.URL;
import java.net.URLEncoder;

/**
 * Stores the signed data on the AutoFirma storage servlet ("op=put&v=1_0&id=...&dat=...") and
 * reports to the listener: no error code and the servlet's answer on "OK", else the error.
 */
public class SendDataTask extends AsyncTask<Void, Void, String> {
    private final String sessionId;
    private final String storageServletUrl;
    private final String data;
    private final SignIntent.OnIntentCompleteListener listener;
    /**
     * A non-null value means failure. It holds either the servlet's answer when that answer does
     * not start with "OK", or the exception's message.
     */
    private String error;

    public SendDataTask(String sessionId, String storageServletUrl, String data, SignIntent.OnIntentCompleteListener listener) {
        this.sessionId = sessionId;
        this.storageServletUrl = storageServletUrl;
        this.data = data;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            String answer = new String(DownloadFileTask.post(new URL(storageServletUrl), "op=put&v=1_0&id="
                    + URLEncoder.encode(sessionId, "UTF-8") + "&dat=" + URLEncoder.encode(data, "UTF-8"))).trim();
            if (!answer.startsWith("OK")) error = answer;
            return answer;
        } catch (Exception e) {
            // Falls back to toString when the exception has no message, so this path never reports
            // a null error.
            error = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String answer) {
        if (error != null) listener.onComplete(error);
        else listener.onComplete(null, answer);
    }
}
