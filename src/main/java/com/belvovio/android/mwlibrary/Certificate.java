/*
 * Wraps a certificate object by handle and session; getValue gives the raw CKA_VALUE bytes, or
 * null when the token reports none.
 */
package com.belvovio.android.mwlibrary;

/** A certificate object. */
public class Certificate extends CryptokiObject {
    Certificate(int p11handle, long p11session) {
        super(p11handle, p11session);
    }

    /** The DER encoding (CKA_VALUE). */
    public byte[] getValue() {
        CryptokiAttribute a = getAttributes().get(Constants.CKA_VALUE);
        return a == null ? null : a.getValue();
    }
}
