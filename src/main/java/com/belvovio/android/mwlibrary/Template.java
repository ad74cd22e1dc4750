/*
 * Lays out entries back to back in one native block, with entry i at i times SIZE. Callers either
 * fill entries with values for searches and creation, or build a template of types only, let the
 * token write each length, then allocate buffers and query again to read the values.
 */
package com.belvovio.android.mwlibrary;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A contiguous CK_ATTRIBUTE array {type, pValue, ulValueLen} in native memory. */
public class Template extends PointerType {
    /**
     * An entry is two native longs plus a pointer, for example 24 bytes on 64-bit, where LEN, the
     * offset of the length field, is 16.
     */
    private static final int SIZE = 2 * NativeLong.SIZE + Native.POINTER_SIZE;
    private static final int LEN = NativeLong.SIZE + Native.POINTER_SIZE;
    /**
     * Keeps every value buffer reachable, so its native memory stays allocated while the block
     * points into it.
     */
    private final Map<Integer, Memory> buffers = new HashMap<>();
    private final int count;

    /** JNA maps only PointerTypes that have a public no-arg constructor. */
    public Template() {
        this(0);
    }

    /** A template carrying the given attributes and their values. */
    public Template(List<CryptokiAttribute> attributes) {
        this(attributes.size());
        for (int i = 0; i < count; i++) set(i, attributes.get(i).getType(), attributes.get(i).getValue());
    }

    /** A template of the given types with no value buffers, for a length query. */
    public Template(int... types) {
        this(types.length);
        for (int i = 0; i < count; i++) set(i, types[i], null);
    }

    private Template(int count) {
        // Inside this class a single int picks this constructor over the varargs one; Memory
        // cannot be zero-sized, so at least one entry is reserved.
        super(new Memory((long) Math.max(count, 1) * SIZE));
        this.count = count;
    }

    public int count() {
        return count;
    }

    /** Sets entry i to type with the given value (null: no buffer, length 0). */
    public void set(int i, int type, byte[] value) {
        Pointer p = getPointer().share((long) i * SIZE);
        Memory m = null;
        if (value != null && value.length > 0) {
            m = new Memory(value.length);
            m.write(0, value, 0, value.length);
            buffers.put(i, m);
        }
        p.setNativeLong(0, new NativeLong(type));
        // With no buffer a null pointer is written, which is how a length query is made.
        p.setPointer(NativeLong.SIZE, m);
        p.setNativeLong(LEN, new NativeLong(value == null ? 0 : value.length));
    }

    /** Gives entry i a value buffer of its current length (as reported by a length query). */
    public void allocate(int i) {
        set(i, getPointer().getNativeLong((long) i * SIZE).intValue(), new byte[(int) length(i)]);
    }

    /** The value length of entry i; -1 when the token reports it unavailable. */
    public long length(int i) {
        long l = getPointer().getNativeLong((long) i * SIZE + LEN).longValue();
        // An all-ones length, written for unavailable values, reads as negative here.
        return l < 0 ? -1 : l;
    }

    /** The value bytes of entry i, or null when it is unavailable. */
    public byte[] value(int i) {
        long l = length(i);
        if (l < 0) return null;
        Pointer p = getPointer().getPointer((long) i * SIZE + NativeLong.SIZE);
        // A zero-length value has no buffer, so it comes back as an empty array.
        return p == null ? new byte[0] : p.getByteArray(0, (int) l);
    }
}
