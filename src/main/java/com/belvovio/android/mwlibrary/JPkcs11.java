/*
 * Counts module users in a static field guarded by the class lock and marks each instance once it
 * is counted, so repeated initialize or finalize calls on one instance change the count only once.
 * check turns any return code other than OK into an unchecked Pkcs11Exception.
 */
package com.belvovio.android.mwlibrary;

import android.content.Context;

/**
 * Entry to the PKCS#11 module. Instances share the module: it is initialized by the first
 * initialize() and finalized by the last finalize(null).
 */
public class JPkcs11 extends Pkcs11Interface {
    private static final int CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x191;
    private static int users;
    private boolean initialized;

    JPkcs11(Context context) throws Pkcs11Exception {
        super(context);
    }

    static void check(int rv) {
        if (rv != Pkcs11Exception.CKR_OK) throw new Pkcs11Exception(rv);
    }

    public void initialize() {
        synchronized (JPkcs11.class) {
            if (initialized) return;
            if (users == 0) {
                int rv = Pkcs11_JNA.C_Initialize(new CK_C_INITIALIZE_ARGS(CK_C_INITIALIZE_ARGS.CKF_OS_LOCKING_OK));
                // Another user in this process may have initialized the module already, which is
                // accepted; any other failure throws before the count changes.
                if (rv != CKR_CRYPTOKI_ALREADY_INITIALIZED) check(rv);
            }
            users++;
            initialized = true;
        }
    }

    /** Releases this instance; the module is finalized when no instance uses it any more. */
    public void finalize(Object reserved) {
        synchronized (JPkcs11.class) {
            if (!initialized) return;
            initialized = false;
            if (--users == 0) check(Pkcs11_JNA.C_Finalize(null));
        }
    }

    /** Makes the module ready for calls from the current thread. */
    public void AttachToCurrentThread() {
        // Repeated calls on the same instance do nothing after the first.
        initialize();
    }

    /** The slots that hold a token. */
    public SlotList getSlots() {
        LongRef count = new LongRef();
        // Two-call pattern: with a null array and the present-only flag, the first call only
        // reports the count, and the second fills the array and rewrites the count to the number
        // written.
        check(Pkcs11_JNA.C_GetSlotList((byte) 1, null, count));
        LongArray ids = new LongArray((int) count.value());
        check(Pkcs11_JNA.C_GetSlotList((byte) 1, ids, count));
        SlotList list = new SlotList();
        for (int i = 0; i < count.value(); i++) list.add(new Slot(ids.get(i)));
        return list;
    }
}
