/*
 * Holds one native CK_ULONG passed by reference for outputs such as counts, handles and lengths;
 * it starts at the given value, 0 by default.
 */
package com.belvovio.android.mwlibrary;

import com.sun.jna.NativeLong;
import com.sun.jna.ptr.ByReference;

/** A CK_ULONG passed by reference. */
public class LongRef extends ByReference {
    public LongRef() {
        this(0);
    }

    public LongRef(long value) {
        super(NativeLong.SIZE);
        set(value);
    }

    public void set(long value) {
        getPointer().setNativeLong(0, new NativeLong(value));
    }

    public long value() {
        return getPointer().getNativeLong(0).longValue();
    }
}
