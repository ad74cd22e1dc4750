/*
 * Identifies a token by its slot id. openSession passes the flags unchanged, with no application
 * pointer or notify callback, and wraps the returned handle; getInfo fills a fresh info struct.
 */
package com.belvovio.android.mwlibrary;

import com.sun.jna.NativeLong;

/** The token in a slot. */
public class Token {
    private final NativeLong slotId;

    Token(long slotId) {
        this.slotId = new NativeLong(slotId);
    }

    /** Opens a session with the given CKF_* flags. */
    public Session openSession(int flags) {
        LongRef session = new LongRef();
        JPkcs11.check(Pkcs11_JNA.C_OpenSession(slotId, new NativeLong(flags), null, null, session));
        return new Session(session.value());
    }

    public TokenInfo getInfo() {
        TokenInfo info = new TokenInfo();
        JPkcs11.check(Pkcs11_JNA.C_GetTokenInfo(slotId, info));
        return info;
    }
}
