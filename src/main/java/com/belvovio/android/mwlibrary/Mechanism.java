/*
 * Mirrors the mechanism struct for JNA, copying the parameter into native memory that the
 * pParameter field keeps reachable for as long as the struct lives.
 */
package com.belvovio.android.mwlibrary;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/** CK_MECHANISM */
@Structure.FieldOrder({"mechanism", "pParameter", "ulParameterLen"})
public class Mechanism extends Structure {
    public NativeLong mechanism;
    public Pointer pParameter;
    public NativeLong ulParameterLen;

    public Mechanism(int mechanism, byte[] parameter) {
        this.mechanism = new NativeLong(mechanism);
        if (parameter != null && parameter.length > 0) {
            Memory m = new Memory(parameter.length);
            m.write(0, parameter, 0, parameter.length);
            pParameter = m;
        }
        // A null or empty parameter leaves pParameter null, with length 0.
        ulParameterLen = new NativeLong(parameter == null ? 0 : parameter.length);
    }
}
