/*
 * Gives a read-only view of one private key object, identified by the handle and session passed up
 * to Key. Each accessor calls getAttributes() and reads one entry by its CK_A key. It returns the
 * subject as bytes and each usage or protection flag as a boolean.
 */
package com.belvovio.android.mwlibrary;

public class PrivateKey extends Key {
    /**
     * The constructor is package-private, so only code in this package creates instances.
     */
    PrivateKey(int p11handle, long p11session) {
        super(p11handle, p11session);
    }

    public byte[] getSubject() {
        return getAttributes().get(CK_A.SUBJECT).getValue();
    }

    public boolean isSensitive() {
        return getAttributes().get(CK_A.SENSITIVE).getValueBool();
    }

    public boolean isDecrypt() {
        return getAttributes().get(CK_A.DECRYPT).getValueBool();
    }

    public boolean isSign() {
        return getAttributes().get(CK_A.SIGN).getValueBool();
    }

    public boolean isSignRecover() {
        return getAttributes().get(CK_A.SIGN_RECOVER).getValueBool();
    }

    public boolean isUnwrap() {
        return getAttributes().get(CK_A.UNWRAP).getValueBool();
    }

    public boolean isExtractable() {
        return getAttributes().get(CK_A.EXTRACTABLE).getValueBool();
    }

    public boolean isAlwaysSensitive() {
        return getAttributes().get(CK_A.ALWAYS_SENSITIVE).getValueBool();
    }

    public boolean isNeverExtractable() {
        return getAttributes().get(CK_A.NEVER_EXTRACTABLE).getValueBool();
    }
}
