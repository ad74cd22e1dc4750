/*
 * Wraps one open session handle and forwards login, PIN, object and signing calls to the module.
 * Every call except login throws through JPkcs11.check on failure, while login returns its code
 * instead. Objects from getObjects and keys passed to signInit go through this handle, so they
 * stop working once close has run.
 */
package com.belvovio.android.mwlibrary;

import com.sun.jna.NativeLong;

import java.nio.charset.StandardCharsets;

/** A PKCS#11 session on a token. */
public class Session {
    private static final int CKR_USER_NOT_LOGGED_IN = 0x101;
    private static final int CKS_RO_USER_FUNCTIONS = 1, CKS_RW_USER_FUNCTIONS = 3, CKS_RW_SO_FUNCTIONS = 4;
    private final NativeLong handle;

    Session(long handle) {
        this.handle = new NativeLong(handle);
    }

    public void close() {
        JPkcs11.check(Pkcs11_JNA.C_CloseSession(handle));
    }

    /** Logs in as userType (0 SO, 1 user); returns the CKR code. */
    public int login(int userType, String pin) {
        byte[] p = pin.getBytes(StandardCharsets.UTF_8);
        // The PIN goes as UTF-8 bytes with an explicit length and no terminator; returning the raw
        // code lets callers tell a wrong PIN from other outcomes.
        return Pkcs11_JNA.C_Login(handle, new NativeLong(userType), p, new NativeLong(p.length));
    }

    /** Logs out; a session not logged in is left as it is. */
    public void logout() {
        int rv = Pkcs11_JNA.C_Logout(handle);
        if (rv != CKR_USER_NOT_LOGGED_IN) JPkcs11.check(rv);
    }

    public boolean isLoggedIn() {
        SessionInfo info = new SessionInfo();
        JPkcs11.check(Pkcs11_JNA.C_GetSessionInfo(handle, info));
        long state = info.state.longValue();
        // Of the five standard session states, only the two public ones, codes 0 and 2, count as
        // logged out.
        return state == CKS_RO_USER_FUNCTIONS || state == CKS_RW_USER_FUNCTIONS || state == CKS_RW_SO_FUNCTIONS;
    }

    public void setPIN(String oldPin, String newPin) {
        byte[] o = oldPin.getBytes(StandardCharsets.UTF_8), n = newPin.getBytes(StandardCharsets.UTF_8);
        JPkcs11.check(Pkcs11_JNA.C_SetPIN(handle, o, new NativeLong(o.length), n, new NativeLong(n.length)));
    }

    public void initPIN(String pin) {
        byte[] p = pin.getBytes(StandardCharsets.UTF_8);
        // Under the standard this sets the normal user's PIN and needs a session logged in as
        // security officer.
        JPkcs11.check(Pkcs11_JNA.C_InitPIN(handle, p, new NativeLong(p.length)));
    }

    public CryptokiObjects getObjects() {
        return new CryptokiObjects(handle.longValue());
    }

    public void signInit(Mechanism mechanism, Key key) {
        JPkcs11.check(Pkcs11_JNA.C_SignInit(handle, mechanism, new NativeLong(key.handle)));
    }

    /** Signs data with the operation started by signInit. */
    public byte[] sign(byte[] data) {
        LongRef len = new LongRef();
        // A null output buffer asks only for the signature length; this query does not end the
        // operation started by signInit.
        JPkcs11.check(Pkcs11_JNA.C_Sign(handle, data, new NativeLong(data.length), null, len));
        byte[] signature = new byte[(int) len.value()];
        JPkcs11.check(Pkcs11_JNA.C_Sign(handle, data, new NativeLong(data.length), signature, len));
        // The second call may report fewer bytes than the first, so the result is cut to the final
        // len.
        return len.value() == signature.length ? signature : java.util.Arrays.copyOf(signature, (int) len.value());
    }
}
