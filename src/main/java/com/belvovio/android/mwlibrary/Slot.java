/*
 * Identifies a slot by its id. isTokenPresent queries the slot flags on every call, while getToken
 * only wraps the id without checking.
 */
package com.belvovio.android.mwlibrary;

import com.sun.jna.NativeLong;

/** A reader slot. */
public class Slot {
    private final long id;

    Slot(long id) {
        this.id = id;
    }

    public boolean isTokenPresent() {
        SlotInfo info = new SlotInfo();
        JPkcs11.check(Pkcs11_JNA.C_GetSlotInfo(new NativeLong(id), info));
        return (info.flags.longValue() & SlotInfo.CKF_TOKEN_PRESENT) != 0;
    }

    public Token getToken() {
        return new Token(id);
    }
}
