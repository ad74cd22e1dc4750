/*
 * Carries the card handle and disposition of an SCardDisconnect into an adapter; both are fixed at
 * construction, and nothing is returned through it.
 */
package com.belvovio.android.scardlibrary.parameters;

/** SCardDisconnect arguments. */
public class SCardDisconnectParams {
    private final long hCard, dwDisposition;

    public SCardDisconnectParams(long hCard, long dwDisposition) {
        this.hCard = hCard;
        this.dwDisposition = dwDisposition;
    }

    public long gethCard() { return hCard; }
    public long getDwDisposition() { return dwDisposition; }
}
