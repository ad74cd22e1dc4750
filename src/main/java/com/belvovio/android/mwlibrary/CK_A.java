/*
 * Holds private-key attribute codes as public static final ints, the shape C.createI2SMap reflects
 * over; SUBJECT has the same value as Constants.CKA_SUBJECT.
 */
package com.belvovio.android.mwlibrary;

/** PKCS#11 attribute types of private keys (CKA_*). */
public class CK_A {
    public static final int SUBJECT = 0x101;
    public static final int SENSITIVE = 0x103;
    public static final int DECRYPT = 0x105;
    public static final int UNWRAP = 0x107;
    public static final int SIGN = 0x108;
    public static final int SIGN_RECOVER = 0x109;
    public static final int EXTRACTABLE = 0x162;
    public static final int NEVER_EXTRACTABLE = 0x164;
    public static final int ALWAYS_SENSITIVE = 0x165;
}
