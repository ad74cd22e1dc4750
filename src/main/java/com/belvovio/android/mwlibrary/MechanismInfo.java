/*
 * Mirrors the mechanism information struct; native code fills in the key-size range and flags.
 */
package com.belvovio.android.mwlibrary;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

/** CK_MECHANISM_INFO */
@Structure.FieldOrder({"ulMinKeySize", "ulMaxKeySize", "flags"})
public class MechanismInfo extends Structure {
    public NativeLong ulMinKeySize, ulMaxKeySize, flags;
}
