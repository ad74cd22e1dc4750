/*
 * Parses the request JSON, reads its two keys and hands them to JavascriptMethodImpl.verifyFile.
 * It turns that listener's two callbacks into VerifyIntent's single onComplete. Success gives a
 * null error code, and a failure passes its message through as the code. The data argument is
 * always null.
 */
package com.belvovio.ddna.controller.intent;

import android.app.Activity;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.JavascriptMethodImpl;
import com.belvovio.ddna.controller.JavascriptMethodInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verifies the file at input_file and uploads the PDF report to output_url (the keys of
 * DDNASignIntent), through JavascriptMethodImpl.verifyFile.
 */
public class DDNAVerifyIntent implements VerifyIntent {
    private static final String INPUT_FILE = "input_file";
    private static final String OUTPUT_FILE = "output_url";

    @Override
    public void verifyDocument(final Activity context, String inputJson, final OnIntentCompleteListener listener) {
        try {
            JSONObject jsonObject = new JSONObject(inputJson);
            // The first argument is passed as null. The outcome arrives only through the listener
            // below.
            new JavascriptMethodImpl(context).verifyFile(null, jsonObject.getString(INPUT_FILE),
                    jsonObject.getString(OUTPUT_FILE), new JavascriptMethodInterface.JavascriptMethodListener() {
                        @Override
                        public void onSuccess() {
                            listener.onComplete(null, null);
                        }

                        @Override
                        public void onError(String message) {
                            listener.onComplete(message, null);
                        }
                    });
        } catch (JSONException e) {
            // JSONObject.getString throws JSONException both for malformed JSON and for a missing
            // key, so both cases end here with the invalid_input_json text.
            listener.onComplete(context.getString(R.string.invalid_input_json), null);
        }
    }
}
