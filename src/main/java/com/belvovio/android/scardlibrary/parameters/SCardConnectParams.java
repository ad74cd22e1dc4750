/*
 * Carries the SCardConnect arguments into an adapter's connect and brings the chosen protocol
 * back. The inputs are final, and pdwActiveProtocol is the only field the adapter writes; it stays
 * 0 until then.
 */
package com.belvovio.android.scardlibrary.parameters;

/** SCardConnect arguments and the active protocol it returns. */
public class SCardConnectParams {
    private final Object hContext;
    private final String szReader;
    private final long dwShareMode, dwPreferredProtocols;
    /**
     * DDNAKeyDeviceAdapter always sets this to T=1.
     */
    private long pdwActiveProtocol;

    public SCardConnectParams(Object hContext, String szReader, long dwShareMode, long dwPreferredProtocols) {
        this.hContext = hContext;
        this.szReader = szReader;
        this.dwShareMode = dwShareMode;
        this.dwPreferredProtocols = dwPreferredProtocols;
    }

    public String getSzReader() { return szReader; }
    public long getDwShareMode() { return dwShareMode; }
    public long getDwPreferredProtocols() { return dwPreferredProtocols; }
    public long getPdwActiveProtocol() { return pdwActiveProtocol; }
    public void setPdwActiveProtocol(long p) { pdwActiveProtocol = p; }
}
