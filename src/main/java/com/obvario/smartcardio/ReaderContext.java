/*
 * Mutable record for one reader slot. Several setter and getter names are aliases over one field
 * (protocols, state, maxBaudRate), so a write through any name is read through all of them. The
 * clock is not a field here; setDefaultClock writes it into the owned ProtocolParameters.
 * getPtsSettings returns that same instance on every call, so changes made through it persist in
 * the context.
 */
package com.obvario.smartcardio;

/**
 * What a reader slot offers and the state of its card: supported protocols (bit 0 T=0, bit 1
 * T=1), card state as in PC/SC (0 unknown, 1 absent, 2 present, 6 specific), clock in kHz, default
 * and maximum baud rate, and the operating mode the ATR asks for (5 negotiable, 6 specific). The
 * readers name the same values in several ways.
 */
final class ReaderContext {
    private int protocols;
    private int state;
    private int defaultBaudRate;
    private int maxBaudRate;
    private int operatingMode;
    /**
     * Created with the context and never replaced, so it starts with ptsType 1 and retries 1.
     */
    private final ProtocolParameters ptsSettings = new ProtocolParameters();

    void setProtocols(int value) { protocols = value; }
    void setSupportedProtocols(int value) { protocols = value; }
    int getProtocols() { return protocols; }
    int getSupportedProtocols() { return protocols; }

    void setState(int value) { state = value; }
    void setCardState(int value) { state = value; }
    int getState() { return state; }
    int getCardState() { return state; }
    int getStatus() { return state; }

    void setDefaultClock(int kHz) { ptsSettings.setClock(kHz); }

    void setDataRate(int value) { defaultBaudRate = value; }
    int getDefaultBaudRate() { return defaultBaudRate; }

    void setMaxDataRate(int value) { maxBaudRate = value; }
    void setMaximumDataRate(int value) { maxBaudRate = value; }
    int getMaxBaudRate() { return maxBaudRate; }

    ProtocolParameters getPtsSettings() { return ptsSettings; }
    void setOperatingMode(int mode) { operatingMode = mode; }
    int getOperatingMode() { return operatingMode; }
}
