/*
 * Pairs an attribute type with the exact bytes the token stores. The constructors encode Java
 * values into that form: strings as UTF-8, booleans as a single byte, integers as a native
 * CK_ULONG.
 */
package com.belvovio.android.mwlibrary;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;

import java.nio.charset.StandardCharsets;

/** One PKCS#11 attribute: a CKA_* type and its encoded value. */
public class CryptokiAttribute {
    private final int type;
    private final byte[] value;

    public CryptokiAttribute(int type, byte[] value) {
        this.type = type;
        this.value = value;
    }

    /** A CK_ULONG value, encoded in the native size and byte order. */
    public CryptokiAttribute(int type, Integer value) {
        this(type, ulong(value));
    }

    public CryptokiAttribute(int type, String value) {
        this(type, value.getBytes(StandardCharsets.UTF_8));
    }

    /** A CK_BBOOL value. */
    public CryptokiAttribute(int type, Boolean value) {
        this(type, new byte[]{(byte) (value ? 1 : 0)});
    }

    /**
     * Goes through a NativeLong so that width and byte order match the platform's C long; for
     * example, 3 becomes eight bytes with 3 first on a 64-bit little-endian device.
     */
    private static byte[] ulong(int v) {
        Memory m = new Memory(NativeLong.SIZE);
        m.setNativeLong(0, new NativeLong(v));
        return m.getByteArray(0, NativeLong.SIZE);
    }

    public int getType() {
        return type;
    }

    public byte[] getValue() {
        return value;
    }

    public boolean getValueBool() {
        // Only the first byte counts; a null or empty value reads as false.
        return value != null && value.length > 0 && value[0] != 0;
    }
}
