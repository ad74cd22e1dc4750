/*
 * A JNA callback with the signature of a session notification function that native code may call.
 */
package com.belvovio.android.mwlibrary;

import com.sun.jna.Callback;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

/** CK_NOTIFY */
public interface NotifyCallback extends Callback {
    NativeLong invoke(NativeLong hSession, NativeLong event, Pointer pApplication);
}
