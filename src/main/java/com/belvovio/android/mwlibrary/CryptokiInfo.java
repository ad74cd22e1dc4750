/*
 * Mirrors the library information struct for JNA; the two byte arrays are fixed at 32 bytes to
 * match the C layout.
 */
package com.belvovio.android.mwlibrary;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

/** CK_INFO */
@Structure.FieldOrder({"cryptokiVersion", "manufacturerID", "flags", "libraryDescription", "libraryVersion"})
public class CryptokiInfo extends Structure {
    public Version cryptokiVersion;
    public byte[] manufacturerID = new byte[32];
    public NativeLong flags;
    public byte[] libraryDescription = new byte[32];
    public Version libraryVersion;
}
