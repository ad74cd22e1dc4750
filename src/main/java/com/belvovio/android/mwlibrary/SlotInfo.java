/*
 * Mirrors the slot information struct for JNA. The array sizes must match the C layout, and
 * CKF_TOKEN_PRESENT is the flags bit that Slot tests.
 */
package com.belvovio.android.mwlibrary;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

/** CK_SLOT_INFO */
@Structure.FieldOrder({"slotDescription", "manufacturerID", "flags", "hardwareVersion", "firmwareVersion"})
public class SlotInfo extends Structure {
    public static final int CKF_TOKEN_PRESENT = 1;
    public byte[] slotDescription = new byte[64];
    public byte[] manufacturerID = new byte[32];
    public NativeLong flags;
    public Version hardwareVersion;
    public Version firmwareVersion;
}
