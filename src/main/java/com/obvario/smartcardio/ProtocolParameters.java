/*
 * Mutable PTS state; nextFl and nextDl step the chosen indices down by one, and getStatus turns 1
 * once setBaudRate has stored a nonzero rate for them. getFi and getFl read the same field, as do
 * getDi and getDl. ptsType has no setter and changes only through copyFrom. ReaderContext owns one
 * instance.
 */
package com.obvario.smartcardio;

/**
 * The PTS/PPS settings: how Fl and Dl are chosen (ptsType 0 default 1/1, 1 from the ATR, 2 as
 * set), the values chosen, the baud rate they give at the reader clock (kHz), and the guard-time
 * mode. The retry flag (retries) allows one more attempt after a failed parameter exchange;
 * reset and copyFrom leave it alone, so it is spent once.
 */
final class ProtocolParameters {
    /**
     * Starts at 1 (from the ATR), the value a new instance keeps until copyFrom.
     */
    private int ptsType = 1;
    private int fl;
    private int dl;
    private int baudRate;
    private int clock;
    private int guardTimeMode;
    private int retries = 1;

    /**
     * Clears only the negotiated values; ptsType, clock and retries survive, so the clock set
     * through ReaderContext stays.
     */
    void reset() {
        fl = 0;
        dl = 0;
        baudRate = 0;
        guardTimeMode = 0;
    }

    /**
     * Copies every field but retries, so the target keeps its own retry allowance.
     */
    void copyFrom(ProtocolParameters other) {
        ptsType = other.ptsType;
        fl = other.fl;
        dl = other.dl;
        baudRate = other.baudRate;
        clock = other.clock;
        guardTimeMode = other.guardTimeMode;
    }

    int getPtsType() { return ptsType; }
    void setFl(int fl) { this.fl = fl; }
    int getFl() { return fl; }
    int getFi() { return fl; }
    void setDl(int dl) { this.dl = dl; }
    int getDl() { return dl; }
    int getDi() { return dl; }
    void setBaudRate(int baudRate) { this.baudRate = baudRate; }
    void setClock(int clock) { this.clock = clock; }
    int getClock() { return clock; }
    /**
     * Lowers by one with no bound check; repeated calls go below zero.
     */
    void nextDl() { dl--; }
    void nextFl() { fl--; }

    /** Nonzero once a baud rate has been found for the current Fl/Dl. */
    int getStatus() { return baudRate != 0 ? 1 : 0; }

    void setGuardTimeMode(int mode) { guardTimeMode = mode; }
    int getRetries() { return retries; }
    void setRetries(int retries) { this.retries = retries; }
}
