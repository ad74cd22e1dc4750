/*
 * Collects what an adapter reports for SCardStatus: the handle comes in through the constructor,
 * and the adapter fills reader name, lengths, state, protocol and ATR through the setters.
 */
package com.belvovio.android.scardlibrary.parameters;

/** SCardStatus arguments and the reader state it returns. */
public class SCardStatusParams {
    private final long hCard;
    private String szReaderName;
    private long pcchReaderLen, pdwState, pdwProtocol, pcbAtrLen;
    private byte[] pbAtr;

    public SCardStatusParams(long hCard) {
        this.hCard = hCard;
    }

    public long gethCard() { return hCard; }
    public void setSzReaderName(String s) { szReaderName = s; }
    public void setPcchReaderLen(long l) { pcchReaderLen = l; }
    public long getPdwState() { return pdwState; }
    public void setPdwState(long s) { pdwState = s; }
    public void setPdwProtocol(long p) { pdwProtocol = p; }
    /**
     * Keeps the array it is given; DDNAKeyDeviceAdapter passes its own ATR array here.
     */
    public void setPbAtr(byte[] a) { pbAtr = a; }
    public void setPcbAtrLen(long l) { pcbAtrLen = l; }
}
