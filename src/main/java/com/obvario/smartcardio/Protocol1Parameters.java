/*
 * Mutable holder for the T=0 values; both start at zero and reset zeroes them again. The waiting
 * time can be set but not read back here.
 */
package com.obvario.smartcardio;

/**
 * The T=0 parameters from the ATR: the waiting integer (TC2) and the waiting time it gives.
 */
final class Protocol1Parameters {
    private int waitingInteger;
    private int waitingTime;

    void reset() {
        waitingInteger = 0;
        waitingTime = 0;
    }

    void setWaitingInteger(int value) { waitingInteger = value; }
    int getWaitingInteger() { return waitingInteger; }
    /** The byte sent to the reader for T=0 is the waiting integer. */
    int getParameterByte() { return waitingInteger; }
    void setWaitingTime(int value) { waitingTime = value; }
}
