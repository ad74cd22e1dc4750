/*
 * Mirrors the C initialization-arguments struct for JNA, which lays it out in the declared field
 * order. The four mutex pointers stay null, and the constructor sets only flags.
 */
package com.belvovio.android.mwlibrary;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/** CK_C_INITIALIZE_ARGS: no mutex callbacks, the library may use OS locking. */
@Structure.FieldOrder({"CreateMutex", "DestroyMutex", "LockMutex", "UnlockMutex", "flags", "pReserved"})
public class CK_C_INITIALIZE_ARGS extends Structure {
    public static final int CKF_OS_LOCKING_OK = 2;
    public Pointer CreateMutex, DestroyMutex, LockMutex, UnlockMutex;
    public NativeLong flags;
    public Pointer pReserved;

    public CK_C_INITIALIZE_ARGS(int flags) {
        this.flags = new NativeLong(flags);
    }
}
