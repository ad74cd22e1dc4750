/*
 * Gathers PC/SC return codes, protocol bits, reader states and one attribute id as constants.
 */
package com.belvovio.android.scardlibrary;

/** PC/SC (winscard) return codes, protocols, card states and attributes. */
public class Winscard {
    /**
     * Return codes are unsigned 32-bit values held in long, so 0x80100001 stays positive instead
     * of turning negative as an int; protocols and states are bit flags that can be combined.
     */
    public static final long SCARD_S_SUCCESS = 0x0L;
    public static final long SCARD_F_INTERNAL_ERROR = 0x80100001L;
    public static final long SCARD_E_INVALID_PARAMETER = 0x80100004L;
    public static final long SCARD_E_INVALID_TARGET = 0x80100005L;
    public static final long SCARD_E_NOT_READY = 0x80100010L;
    public static final long SCARD_F_UNKNOWN_ERROR = 0x80100014L;
    public static final long SCARD_E_READER_UNAVAILABLE = 0x80100017L;
    public static final long SCARD_E_UNEXPECTED = 0x8010001FL;
    public static final long SCARD_E_NO_READERS_AVAILABLE = 0x8010002EL;
    public static final long SCARD_E_COMM_DATA_LOST = 0x8010002FL;
    public static final int SCARD_PROTOCOL_T0 = 1;
    public static final int SCARD_PROTOCOL_T1 = 2;
    public static final int SCARD_STATE_UNKNOWN = 0x4;
    public static final int SCARD_STATE_EMPTY = 0x10;
    public static final int SCARD_STATE_PRESENT = 0x20;
    public static final int SCARD_ATTR_ATR_STRING = 0x00090303;
}
