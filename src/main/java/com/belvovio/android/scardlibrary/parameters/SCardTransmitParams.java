/*
 * Carries one SCardTransmit call. The command bytes and their length go in; the adapter writes the
 * response into the caller's receive buffer and sets cbRecvLength to the number of bytes written.
 */
package com.belvovio.android.scardlibrary.parameters;

/** SCardTransmit arguments: the command and the buffer receiving the response. */
public class SCardTransmitParams {
    private final long hCard;
    private final byte[] sendBuffer;
    private final long cbSendLength;
    /**
     * Allocated by the caller; DDNAKeyDeviceAdapter returns SCARD_E_INVALID_PARAMETER for a
     * response longer than this array instead of growing it.
     */
    private byte[] recvBuffer;
    private long cbRecvLength;

    public SCardTransmitParams(long hCard, byte[] sendBuffer, long cbSendLength, byte[] recvBuffer, long cbRecvLength) {
        this.hCard = hCard;
        this.sendBuffer = sendBuffer;
        this.cbSendLength = cbSendLength;
        this.recvBuffer = recvBuffer;
        this.cbRecvLength = cbRecvLength;
    }

    public long gethCard() { return hCard; }
    public byte[] getSendBuffer() { return sendBuffer; }
    public long getCbSendLength() { return cbSendLength; }
    public byte[] getRecvBuffer() { return recvBuffer; }
    public void setRecvBuffer(byte[] b) { recvBuffer = b; }
    public long getCbRecvLength() { return cbRecvLength; }
    public void setCbRecvLength(long l) { cbRecvLength = l; }
}
