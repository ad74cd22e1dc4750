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
    public String getSzReaderName() { return szReaderName; }
    public void setSzReaderName(String s) { szReaderName = s; }
    public long getPcchReaderLen() { return pcchReaderLen; }
    public void setPcchReaderLen(long l) { pcchReaderLen = l; }
    public long getPdwState() { return pdwState; }
    public void setPdwState(long s) { pdwState = s; }
    public long getPdwProtocol() { return pdwProtocol; }
    public void setPdwProtocol(long p) { pdwProtocol = p; }
    public byte[] getPbAtr() { return pbAtr; }
    public void setPbAtr(byte[] a) { pbAtr = a; }
    public long getPcbAtrLen() { return pcbAtrLen; }
    public void setPcbAtrLen(long l) { pcbAtrLen = l; }
}
