/*
 * Wraps a key object by handle; getID gives the raw CKA_ID bytes, or null.
 */
package com.belvovio.android.mwlibrary;

/** A key object. */
public class Key extends CryptokiObject {
    Key(int p11handle, long p11session) {
        super(p11handle, p11session);
    }

    public byte[] getID() {
        CryptokiAttribute a = getAttributes().get(Constants.CKA_ID);
        return a == null ? null : a.getValue();
    }
}
