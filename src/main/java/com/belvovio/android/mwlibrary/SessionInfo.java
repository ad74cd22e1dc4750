/*
 * Mirrors the session information struct; Session reads its state field to tell whether someone is
 * logged in.
 */
package com.belvovio.android.mwlibrary;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

/** CK_SESSION_INFO */
@Structure.FieldOrder({"slotID", "state", "flags", "ulDeviceError"})
public class SessionInfo extends Structure {
    public NativeLong slotID, state, flags, ulDeviceError;
}
