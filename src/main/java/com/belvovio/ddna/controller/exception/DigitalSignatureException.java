/*
 * Carries a numeric error code from a digital signature operation and turns it into a localized
 * message using the Context it was given. The codes are offsets from ERROR_GENERIC, and getMessage
 * maps each known code to one string resource through a chain of comparisons. The one-argument
 * constructor uses ERROR_GENERIC.
 */
package com.belvovio.ddna.controller.exception;

import android.content.Context;

import com.belvovio.ddna.R;

public class DigitalSignatureException extends Exception {
    private int errorCode;
    /**
     * Kept for the life of the exception and used only to resolve message strings in getMessage.
     */
    private Context context;

    /**
     * 0x84000000 exceeds the largest positive int, so it is stored as a negative value; the codes
     * below add small offsets, for example ERROR_CERT_INVALID is 0x84000009.
     */
    public static int ERROR_GENERIC           = 0x84000000;
    public static int ERROR_UNEXPECTED        = ERROR_GENERIC + 0x0001;
    public static int ERROR_FILE_NOT_FOUND    = ERROR_GENERIC + 0x0002;
    public static int ERROR_DETACHED_PKCS7    = ERROR_GENERIC + 0x0003;
    public static int ERROR_CERT_REVOKED      = ERROR_GENERIC + 0x0004;
    public static int ERROR_INVALID_FILE      = ERROR_GENERIC + 0x0005;
    public static int ERROR_INVALID_P11       = ERROR_GENERIC + 0x0006;
    public static int ERROR_INVALID_ALIAS     = ERROR_GENERIC + 0x0007;
    public static int ERROR_INVALID_SIGOPT    = ERROR_GENERIC + 0x0008;
    /**
     * Sits 0x00100000 above ERROR_GENERIC, at 0x84100000, well apart from the sequential offsets;
     * getMessage gives it the same message as ERROR_UNEXPECTED.
     */
    public static int ERROR_ARRS_BASE         = 0x00100000 + ERROR_GENERIC;
    public static int ERROR_CERT_INVALID      = ERROR_GENERIC + 0x0009;
    public static int ERROR_CERT_EXPIRED      = ERROR_GENERIC + 0x000a;
    public static int ERROR_CACERT_NOT_FOUND  = ERROR_GENERIC + 0x000b;
    public static int ERROR_CERT_NOT_FOUND    = ERROR_GENERIC + 0x000c;
    public static int ERROR_NETWORK           = ERROR_GENERIC + 0x000d;
    public static int ERROR_SERVER_ERROR      = ERROR_GENERIC + 0x000e;
    public static int ERROR_INVALID_OTP       = ERROR_GENERIC + 0x000f;
    public static int ERROR_INVALID_X509      = ERROR_GENERIC + 0x0010;
    public static int ERROR_ENCRYPTED_FILE    = ERROR_GENERIC + 0x0011;


    public DigitalSignatureException(Context context) {
        super();
        this.errorCode= ERROR_GENERIC;
        this.context = context;
    }

    /**
     * Any int is accepted; a code with no branch in getMessage falls back to the default message.
     */
    public DigitalSignatureException(Context context, int errorCode) {
        super();
        this.errorCode = errorCode;
        this.context = context;
    }

    @Override public String getMessage() {
        // Codes are compared one by one. ERROR_UNEXPECTED and ERROR_ARRS_BASE share one message,
        // and ERROR_FILE_NOT_FOUND maps to the resource named DigitalSignaturePrivateKey.
        if(errorCode == ERROR_UNEXPECTED || errorCode == ERROR_ARRS_BASE)
            return context.getString(R.string.DigitalSignatureUnexpected);
        else if(errorCode== ERROR_CERT_NOT_FOUND)
            return context.getString(R.string.DigitalSignatureCertificateNotFound);
        else if(errorCode == ERROR_FILE_NOT_FOUND)
            return context.getString(R.string.DigitalSignaturePrivateKey);
        else if(errorCode == ERROR_DETACHED_PKCS7)
            return context.getString(R.string.error_detached_pkcs7);
        else if(errorCode == ERROR_CERT_REVOKED)
            return context.getString(R.string.revoked);
        else if(errorCode== ERROR_INVALID_FILE)
            return context.getString(R.string.invalid_input_file);
        else if(errorCode == ERROR_INVALID_P11)
            return context.getString(R.string.invalid_p11);
        else if(errorCode == ERROR_INVALID_ALIAS)
            return context.getString(R.string.invalid_alias);
        else if(errorCode == ERROR_INVALID_SIGOPT)
            return context.getString(R.string.invalid_sigopt);
        else if(errorCode == ERROR_CERT_INVALID)
            return context.getString(R.string.invalid_cert);
        else if(errorCode == ERROR_CERT_EXPIRED)
            return context.getString(R.string.expired_cert);
        else if(errorCode == ERROR_CACERT_NOT_FOUND)
            return context.getString(R.string.cacert_not_found);
        else if(errorCode == ERROR_NETWORK)
            return context.getString(R.string.network_error);
        else if(errorCode == ERROR_SERVER_ERROR)
            return context.getString(R.string.invalid_server_response);
        else if(errorCode == ERROR_INVALID_OTP)
            return context.getString(R.string.invalid_otp);
        else if(errorCode == ERROR_INVALID_X509)
            return context.getString(R.string.invalid_x509);
        else if(errorCode == ERROR_ENCRYPTED_FILE)
            return context.getString(R.string.DigitalSignatureEncryptedFile);

        // Reached for ERROR_GENERIC and for any unlisted code; both constructors call super() with
        // no message, so Throwable returns null here.
        return super.getMessage();
    }
}
