/*
 * Mirrors the token information struct field for field: the byte arrays keep their fixed C widths
 * and every count is a native long, so JNA's layout matches the module's.
 */
package com.belvovio.android.mwlibrary;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

import java.nio.charset.StandardCharsets;

/** CK_TOKEN_INFO */
@Structure.FieldOrder({"label", "manufacturerID", "model", "serialNumber", "flags", "ulMaxSessionCount",
        "ulSessionCount", "ulMaxRwSessionCount", "ulRwSessionCount", "ulMaxPinLen", "ulMinPinLen",
        "ulTotalPublicMemory", "ulFreePublicMemory", "ulTotalPrivateMemory", "ulFreePrivateMemory",
        "hardwareVersion", "firmwareVersion", "utcTime"})
public class TokenInfo extends Structure {
    public byte[] label = new byte[32];
    public byte[] manufacturerID = new byte[32];
    public byte[] model = new byte[16];
    public byte[] serialNumber = new byte[16];
    public NativeLong flags, ulMaxSessionCount, ulSessionCount, ulMaxRwSessionCount, ulRwSessionCount,
            ulMaxPinLen, ulMinPinLen, ulTotalPublicMemory, ulFreePublicMemory, ulTotalPrivateMemory,
            ulFreePrivateMemory;
    public Version hardwareVersion;
    public Version firmwareVersion;
    public byte[] utcTime = new byte[16];

    /** The blank-padded serial number, without the padding. */
    public String getSerialNumber() {
        // trim drops the padding, so a 16-byte field holding 1234 followed by twelve spaces gives
        // 1234; it also strips leading blanks and control bytes.
        return new String(serialNumber, StandardCharsets.US_ASCII).trim();
    }
}
