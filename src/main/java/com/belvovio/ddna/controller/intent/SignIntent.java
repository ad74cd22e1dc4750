/*
 * Contract for signing a request's JSON with a PIN. Completion reports an error code and optional
 * data.
 */
package com.belvovio.ddna.controller.intent;

import android.app.Activity;

/**
 * A signing request coming from a web page; the listener gets a null error code on success.
 */
public interface SignIntent {
    interface OnIntentCompleteListener {
        void onComplete(String errorCode, String data);

        /**
         * Shorthand for an outcome without data: it forwards with data set to null.
         */
        default void onComplete(String errorCode) {
            onComplete(errorCode, null);
        }
    }

    void signDocument(Activity context, String inputJson, String pin, OnIntentCompleteListener listener);
}
