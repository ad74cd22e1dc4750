/*
 * Carries SCardReconnect arguments into an adapter and brings back the active protocol. As in
 * SCardConnectParams, the request fields are final, and pdwActiveProtocol, 0 until set, is the
 * only output.
 */
package com.belvovio.android.scardlibrary.parameters;

/** SCardReconnect arguments and the active protocol it returns. */
public class SCardReconnectParams {
    private final long hCard, dwShareMode, dwPreferredProtocols, dwInitialization;
    private long pdwActiveProtocol;

    public SCardReconnectParams(long hCard, long dwShareMode, long dwPreferredProtocols, long dwInitialization) {
        this.hCard = hCard;
        this.dwShareMode = dwShareMode;
        this.dwPreferredProtocols = dwPreferredProtocols;
        this.dwInitialization = dwInitialization;
    }

    public long gethCard() { return hCard; }
    public long getDwShareMode() { return dwShareMode; }
    public long getDwPreferredProtocols() { return dwPreferredProtocols; }
    public long getPdwActiveProtocol() { return pdwActiveProtocol; }
    public void setPdwActiveProtocol(long p) { pdwActiveProtocol = p; }
}
