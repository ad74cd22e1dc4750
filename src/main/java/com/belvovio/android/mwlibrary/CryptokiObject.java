/*
 * Represents a token object as a handle plus the session it came from. The inner Attributes class
 * reads one attribute at a time with two native calls, and subclasses build their typed getters on
 * top of get.
 */
package com.belvovio.android.mwlibrary;

import com.sun.jna.NativeLong;

import java.nio.charset.StandardCharsets;

/** An object on the token, addressed by its handle within a session. */
public class CryptokiObject {
    private static final int CKR_ATTRIBUTE_SENSITIVE = 0x11, CKR_ATTRIBUTE_TYPE_INVALID = 0x12;
    final int handle;
    final long session;

    CryptokiObject(int handle, long session) {
        this.handle = handle;
        this.session = session;
    }

    /** The attributes of this object, each read from the token when asked for. */
    public Attributes getAttributes() {
        return new Attributes();
    }

    public String getLabel() {
        CryptokiAttribute a = getAttributes().get(Constants.CKA_LABEL);
        return a == null ? null : new String(a.getValue(), StandardCharsets.UTF_8);
    }

    public class Attributes {
        /** The attribute of the given type, or null when the object has none or hides it. */
        public CryptokiAttribute get(int type) {
            Template t = new Template(type);
            NativeLong s = new NativeLong(session), h = new NativeLong(handle), one = new NativeLong(1);
            // The template holds no buffer yet, so this call only reports the value length.
            int rv = Pkcs11_JNA.C_GetAttributeValue(s, h, t, one);
            // Sensitive or unknown attributes, and a length of -1 (the standard's all-ones
            // unavailable marker), give null instead of an exception.
            if (rv == CKR_ATTRIBUTE_SENSITIVE || rv == CKR_ATTRIBUTE_TYPE_INVALID || t.length(0) < 0) return null;
            JPkcs11.check(rv);
            // Example: a 5-byte label gets a 5-byte buffer here, and the second call fills it.
            t.allocate(0);
            JPkcs11.check(Pkcs11_JNA.C_GetAttributeValue(s, h, t, one));
            return new CryptokiAttribute(type, t.value(0));
        }
    }
}
