/*
 * Declares the JNI entry points of the digitsign native library, grouped by operation: signing,
 * verifying, timestamping, reading and ciphering. Each group has an init that returns a long
 * context, integer and string setters, an action and a cleanup that take that context. The action
 * classes call init in their constructors, pass getContext() to the setters and the action, and
 * call cleanup in deinit. Setter and action results are long status codes that the action classes
 * return unchanged to their callers.
 */
package com.belvovio.qdigitsign;

import android.content.res.AssetManager;

class QDigitSignWrapper {
    static {
        // The static block runs when the class is first initialized, so the library is loaded
        // before any native method here is called; if it cannot be found, System.loadLibrary
        // throws UnsatisfiedLinkError.
        System.loadLibrary("digitsign");
    }


    /**
     * Takes no context; DigitSign.setOption forwards here for options set outside any action.
     */
    public static native long qdigitsign_set_string(int optID, String data);

    /**
     * signer receives a SignerMode ordinal, so the native side depends on that enum's declaration
     * order.
     */
    public static native long qdigitsign_sign_init(int signer, AssetManager am);

    public static native long qdigitsign_sign_sign(long context);

    public static native long qdigitsign_sign_cleanup(long context);

    public static native long qdigitsign_sign_set_string(long context, int optID, String data);

    public static native long qdigitsign_sign_set_int(long context, int optID, int data);

    public static native long qdigitsign_verify_init(AssetManager am);

    public static native long qdigitsign_verify_verify(long context);

    public static native long qdigitsign_verify_cleanup(long context);

    public static native long qdigitsign_verify_set_string(long context, int optID, String data);

    public static native long qdigitsign_verify_set_int(long context, int optID, int data);

    public static native long qdigitsign_ts_init(AssetManager am);

    public static native long qdigitsign_ts_ts(long context);

    public static native long qdigitsign_ts_cleanup(long context);

    public static native long qdigitsign_ts_set_string(long context, int optID, String data);

    public static native long qdigitsign_ts_set_int(long context, int optID, int data);

    public static native long qdigitsign_read_init(AssetManager am);

    public static native long qdigitsign_read_read(long context);

    public static native long qdigitsign_read_cleanup(long context);

    public static native long qdigitsign_read_set_string(long context, int optID, String data);

    public static native long qdigitsign_read_set_int(long context, int optID, int data);

    /**
     * Takes no context and returns nothing; DigitSign.cleanup is its caller.
     */
    public static native void qdigitsign_cleanup();

    /**
     * Cipher and Decipher both start from this init; which operation runs depends only on calling
     * qdigitsign_cipher_cipher or qdigitsign_cipher_decipher.
     */
    public static native long qdigitsign_cipher_init(AssetManager am);

    public static native long qdigitsign_cipher_set_string(long context, int key, String value);

    public static native long qdigitsign_cipher_set_int(long context, int key, int value);

    public static native long qdigitsign_cipher_cleanup(long context);

    public static native long qdigitsign_cipher_cipher(long context);

    public static native long qdigitsign_cipher_decipher(long context);

}
