/*
 * Holds the T=1 link values as plain ints, all zero at first and after reset. The checksum type is
 * written with setEdc but read with getChecksumType, and cwt and bwt can be set but not read here.
 */
package com.obvario.smartcardio;

/**
 * The T=1 parameters from the ATR: IFSC, CWI, BWI, EDC (0 LRC, 1 CRC) and the wait times.
 */
final class CardParameters {
    private int ifsc;
    private int cwi;
    private int bwi;
    private int edc;
    private int cwt;
    private int bwt;

    void reset() {
        ifsc = 0;
        cwi = 0;
        bwi = 0;
        edc = 0;
        cwt = 0;
        bwt = 0;
    }

    void setIfsc(int value) { ifsc = value; }
    int getIfsc() { return ifsc; }
    void setCwi(int value) { cwi = value; }
    int getCwi() { return cwi; }
    void setBwi(int value) { bwi = value; }
    int getBwi() { return bwi; }
    void setEdc(int value) { edc = value; }
    int getChecksumType() { return edc; }
    void setCwt(int value) { cwt = value; }
    void setBwt(int value) { bwt = value; }
}
