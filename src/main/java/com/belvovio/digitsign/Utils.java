/*
 * Carries callback results and signs a digest with the current profile's key. It reads the profile
 * from PrefUtils and passes the digest, with the CKA id of the profile's last requested
 * certificate, to the profile, which builds the result.
 */
package com.belvovio.digitsign;

import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.Profile;

public class Utils {
    private static String TAG = "Utils";

    /**
     * Holds a response text and an Integer error code; only code in this package can call its
     * constructor.
     */
    public static class CallbackResult {
        public String response;
        public Integer errorCode;

        CallbackResult (String response, Integer errorCode) {
            this.response = response;
            this.errorCode = errorCode;
        }

    }

    public static class SignCallbackResult extends CallbackResult {
        public byte[] signedBuffer = null;
        public Integer signedBufferLen = 0;

        public SignCallbackResult(String response, Integer errorCode) {
            super(response, errorCode);
        }

        public SignCallbackResult(String response, Integer errorCode, byte[] signedBuffer, int signedBufferLen) {
            super(response, errorCode);

            this.signedBuffer = signedBuffer;
            this.signedBufferLen = signedBufferLen;
        }
    }

    // Signs md with the key of the certificate last requested on the current profile; buffer is not used.
    public static SignCallbackResult signBuffer(byte[] md, byte[] buffer) {
        Profile profile = PrefUtils.getCurrentProfile();

        // With no current profile this throws IllegalArgumentException with no message, instead of
        // returning a result that carries an error code.
        if (profile == null)
            throw new IllegalArgumentException();

        return profile.signBuffer(md, profile.getLastRequestedCertificate().getCkaId());
    }

    public static CallbackResult verifyCertificate(String s) {
        return null;
    }
}
