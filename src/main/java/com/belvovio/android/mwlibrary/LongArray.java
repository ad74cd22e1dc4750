/*
 * A native buffer of CK_ULONG cells that slot and search calls fill.
 */
package com.belvovio.android.mwlibrary;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.PointerType;

/** A CK_ULONG array in native memory. */
public class LongArray extends PointerType {
    private final int length;

    /** JNA maps only PointerTypes that have a public no-arg constructor. */
    public LongArray() {
        this(0);
    }

    public LongArray(int length) {
        // Memory cannot be zero-sized, so an empty array still gets one cell.
        super(new Memory((long) Math.max(length, 1) * NativeLong.SIZE));
        this.length = length;
    }

    public int length() {
        return length;
    }

    public long get(int i) {
        // Cell i sits at i times the native long size; i is not checked against length.
        return getPointer().getNativeLong((long) i * NativeLong.SIZE).longValue();
    }
}
