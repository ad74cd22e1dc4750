/*
 * Contract for verifying a request's JSON. Unlike SignIntent, no PIN is taken and the listener has
 * no one-argument shorthand.
 */
package com.belvovio.ddna.controller.intent;

import android.app.Activity;

/**
 * A verification request coming from a web page; the listener gets a null error code on success.
 */
public interface VerifyIntent {
    interface OnIntentCompleteListener {
        void onComplete(String errorCode, String data);
    }

    void verifyDocument(Activity context, String inputJson, OnIntentCompleteListener listener);
}
