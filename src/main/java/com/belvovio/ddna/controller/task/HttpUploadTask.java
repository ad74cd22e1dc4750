/*
 * Sends one file as a single-part multipart POST on a connection from HttpDownloadTask.open. The
 * part header, the raw bytes and the closing delimiter are written by hand. The response code is
 * read only after the body stream has been closed by the try block, and every exception collapses
 * to -1.
 */
package com.belvovio.ddna.controller.task;

import android.app.Activity;

import com.belvovio.ddna.controller.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Posts a local file to a URL as multipart/form-data (field "file"). Parameters: local path,
 * target URL. Value: 0 on a 2xx answer, else the HTTP status, or -1 when the transfer failed.
 */
public class HttpUploadTask extends CryptokiAsyncTask<String, Long> {
    /**
     * Computed once per process from nanoTime and shared by every upload. It must be identical in
     * the Content-Type header and in both body delimiters.
     */
    private static final String BOUNDARY = "----ddna" + Long.toHexString(System.nanoTime());

    public HttpUploadTask(Activity context, String description) {
        super(context, description);
    }

    @Override
    protected AsyncTaskResult<Long> doInBackground(String... params) {
        File file = new File(params[0]);
        HttpURLConnection c = null;
        try {
            c = HttpDownloadTask.open(params[1]);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            try (OutputStream out = c.getOutputStream(); InputStream in = new FileInputStream(file)) {
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getName()
                        + "\"\r\nContent-Type: " + FileUtils.getMimeType(file) + "\r\n\r\n").getBytes("UTF-8"));
                HttpDownloadTask.copy(in, out);
                out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
            }
            int code = c.getResponseCode();
            // Any 2xx status maps to 0, because for example 201 / 100 == 2. Any other status, such
            // as 500, is returned as itself.
            return new AsyncTaskResult<>(code / 100 == 2 ? 0L : (long) code);
        } catch (Exception e) {
            e.printStackTrace();
            return new AsyncTaskResult<>(-1L);
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
