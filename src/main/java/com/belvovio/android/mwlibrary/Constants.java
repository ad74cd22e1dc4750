/*
 * Attribute type codes for Attributes.get and search templates; CKA_CLASS is the one
 * CryptokiObjects reads to choose a wrapper class.
 */
package com.belvovio.android.mwlibrary;

/** PKCS#11 attribute types (CKA_*). */
public class Constants {
    public static final int CKA_CLASS = 0x0;
    public static final int CKA_LABEL = 0x3;
    public static final int CKA_VALUE = 0x11;
    public static final int CKA_CERTIFICATE_TYPE = 0x80;
    public static final int CKA_ISSUER = 0x81;
    public static final int CKA_SERIAL_NUMBER = 0x82;
    public static final int CKA_SUBJECT = 0x101;
    public static final int CKA_ID = 0x102;
}
