/*
 * Parses a card's answer-to-reset bytes into the timing and protocol settings a reader needs, and
 * holds them for the reader classes. The ReaderContext host supplies the requested PTS settings,
 * clock and baud limits, and receives the chosen operating mode. setAtr must come before parseAtr.
 * reset clears all parsed data but keeps the selected protocol. parseAtr checks structure and
 * checksum, reads interface bytes into four per-level slots with defaults, searches Fl/Dl against
 * the host's maximum baud rate, then derives the ETU factor, guard and waiting times, and T=0 and
 * T=1 parameters.
 */
package com.obvario.smartcardio;

import java.util.Locale;

final class ProtocolSelection
{
    /* Predefined ptsType names */
    private static final String[] ptsTypeNames = {
        "PTS_TYPE_DEFAULT", "PTS_TYPE_OPTIMAL", "PTS_TYPE_USER"
    };

    /**
     * Indexed by an Fl nibble; a zero entry is rejected by parseAtr, and a nonzero entry is the
     * divisor in the baud-rate and ETU formulas.
     */
    private static final int[] fiTable = {
    //  0    1    2    3    4    5    6    7
        372, 372, 558, 744, 1116, 1488, 1860, 0,
    // 8    9    A    B    C    D    E    F
        0, 512, 768, 1024, 1536, 2048, 0, 0
    };

    /**
     * Indexed by a Dl nibble; a zero entry is rejected, and a nonzero entry is the multiplier in
     * the baud-rate and ETU formulas.
     */
    private static final int[] diTable = {
    //     0    1    2    3    4    5    6    7
            0, 1, 2, 4, 8, 16, 32, 64,
    // 8    9    A    B    C    D    E    F
        12, 20, 0, 0, 0, 0, 0, 0
    };

    /* Computed data */
    private boolean inverseConvention;
    /**
     * Integer ETU length derived in parseAtr; it scales every waiting time.
     */
    private int etuFactor;
    private byte[] atr;
    private byte[] historicalBytes;
    private int fi;
    private int di;
    private int modeIndicator;
    private int pacing;
    private int maxTransmit;
    private int waitingTime;
    /**
     * Bit 0 marks T=0 data, bit 1 marks T=1 data, and 0x10000 is set at the end of each successful
     * parse.
     */
    private int specificModes;
    private int ptsMask;
    private Protocol1Parameters protocolT0 = new Protocol1Parameters();
    private CardParameters protocolT1 = new CardParameters();
    private ProtocolParameters ptsParams = new ProtocolParameters();
    /* Selected protocol (0 none, 1 T=0, 2 T=1); kept over reset() so a re-powered card gets it again */
    private int activeProtocol;

    /* Container */
    private ReaderContext host;

    ProtocolSelection(ReaderContext host)
    {
        this.host = host;
    }

    final void reset()
    {
        inverseConvention = false;
        etuFactor = 0;
        atr = null;
        historicalBytes = null;

        fi = 0;
        di = 0;
        modeIndicator = 0;
        pacing = 0;
        maxTransmit = 0;
        waitingTime = 0;
        specificModes = 0;
        ptsMask = 0;

        protocolT0.reset();
        protocolT1.reset();
        ptsParams.reset();
    }

    final boolean isInverseConvention()
    {
        return inverseConvention;
    }

    final void setAtr(byte[] atr)
    {
        this.atr = atr;
    }

    final void setFi(int fi)
    {
        this.fi = fi;
    }

    final void setDi(int di)
    {
        this.di = di;
    }

    final int getMaxTransmit()
    {
        return maxTransmit;
    }

    final int getSpecificModes()
    {
        return specificModes;
    }

    final int getPtsMask()
    {
        return ptsMask;
    }

    final void setPtsMask(int mask)
    {
        ptsMask = mask;
    }

    final Protocol1Parameters getProtocolT0()
    {
        return protocolT0;
    }

    final CardParameters getProtocolT1()
    {
        return protocolT1;
    }

    final ProtocolParameters getPtsParams()
    {
        return ptsParams;
    }

    /* The names the reader classes use for the members above */
    final void applyAtr() throws AtrException { parseAtr(); }
    /**
     * Keeps only the T=0 and T=1 bits of specificModes.
     */
    final int getCardProtocols() { return specificModes & 3; }
    final int getSupportedProtocols() { return getCardProtocols(); }
    final void setProtocol(int protocol) { activeProtocol = protocol; }
    final void setActiveProtocol(int protocol) { activeProtocol = protocol; }
    final int getSelectedProtocol() { return activeProtocol; }
    final int getActiveProtocol() { return activeProtocol; }
    final ProtocolParameters getParameters() { return ptsParams; }
    final ProtocolParameters getProtocolParameters() { return ptsParams; }
    final Protocol1Parameters getT0Parameters() { return protocolT0; }
    final CardParameters getT1Parameters() { return protocolT1; }
    /* TC1, the extra guard time, as sent in the set-parameters commands */
    final int getGuardTime() { return maxTransmit; }

    /**
     * This method parses the ATR to detect card's capabilities.
     * @throws AtrException - if the ATR is null, too short, has an invalid
     *  initial character, checksum, length or Fl/Dl, or if T=1 specific
     *  data is not found
     */
    final void parseAtr() throws AtrException
    {
        if (atr == null)
            throw new AtrException("ATR is null");

        if (atr.length < 2)
            throw new AtrException("ATR is too short (Min. length is 2)");

        if ((atr[0] != 0x3B) && (atr[0] != 0x3F))
            throw new AtrException(String.format(Locale.US, "Initial character %02X of ATR is invalid", atr[0]));

        inverseConvention = (atr[0] == (byte)0x3F);

        int historicalLength = 0;   /* length of historical bytes in the ATR */
        int ptsLength = 0;          /* remaining byte count of the ATR */
        int characterCount = 0;     /* byte offset into the ATR */
        byte y = 0;                 /* indicators of TAi, TBi, TCi, TDi presence */
        byte checksum = 0;          /* checksum */

        // XOR of every byte after the first, check byte included, so a correct check byte leaves
        // zero; ptsLength starts as the count of bytes after the first.
        for (characterCount = 0, ptsLength = atr.length-1; (characterCount < ptsLength); )
            checksum ^= atr[++characterCount];

        specificModes = 0;
        byte[] ta = new byte[4];
        byte[] tb = new byte[4];
        byte[] tc = new byte[4];
        byte[] td = new byte[4];

        // Values used when TA1, TB1 or TC2 are absent; e.g. the TA1 default yields fi 1 and di 1,
        // and the TB1 default yields mode 0 and pacing 50.
        ta[0] = 0x11;
        tb[0] = 0x25;
        tc[1] = 0x0A;

        // The low nibble of the second byte is the historical-byte count; its high nibble is the
        // first presence mask.
        historicalLength = atr[1] & 0x0F;
        ptsLength--;
        y = (byte)(atr[characterCount = 1] & 0xF0);

        int tdIncorrectCount = 0;
        int interfacesPresent = 0;
        boolean protocolT1Present = false;
        int i;
        // Up to four levels. Index checks stop reads past the array, but ptsLength still drops, so
        // a truncated ATR fails the length test.
        for (i = 0; i < 4; i++)
        {
            if ((y & 0x10) != 0)
            {
                // A TA byte at the second level sets protocolT1Present.
                if (i == 1)
                    protocolT1Present = true;

                characterCount++;
                if (characterCount < atr.length)
                    ta[i] = atr[characterCount];

                ptsLength--;
            }

            if ((y & 0x20) != 0)
            {
                characterCount++;
                if (characterCount < atr.length)
                    tb[i] = atr[characterCount];

                ptsLength--;
            }

            if ((y & 0x40) != 0)
            {
                characterCount++;
                if (characterCount < atr.length)
                    tc[i] = atr[characterCount];

                ptsLength--;
            }

            // Without a TD byte no further level follows.
            if ((y & 0x80) == 0)
                break;

            characterCount++;
            if (characterCount < atr.length)
            {
                y = (byte)(atr[characterCount] & 0xF0);
                // The high nibble of TD is the next level's presence mask; the low nibble is a
                // protocol number.
                td[i] = (byte)(atr[characterCount] & 0x0F);
            }

            ptsLength--;

            // Counts each protocol number the first time it appears; e.g. TD1=0 and TD2=1 give 2.
            tdIncorrectCount += (((1 << td[i]) & interfacesPresent) == 0) ? 1 : 0;
            interfacesPresent |= (1 << td[i]);
        }

        // characterCount now points at the first historical byte.
        characterCount++;

        /* A check byte is present when any protocol other than T=0 is indicated */
        if ((interfacesPresent & ~1) != 0)
        {
            // The check byte is counted and verified only when a protocol other than 0 appears.
            ptsLength--;
            if (checksum != 0)
                throw new AtrException("ATR checksum is invalid");
        }

        // E.g. 3B 02 14 50: ptsLength starts at 3, drops to 2 for the format byte, has no
        // interface bytes, and matches the 2 historical bytes.
        if ((ptsLength < 0) || (ptsLength != historicalLength))
            throw new AtrException("ATR length is inconsistent");

        historicalBytes = new byte[historicalLength];
        System.arraycopy(atr, characterCount, historicalBytes, 0, historicalBytes.length);

        fi = (ta[0] & 0xF0) >> 4;
        di = ta[0] & 0x0F;
        modeIndicator = (tb[0] & 0xC0) >> 6;
        // Uses TB2 when nonzero, otherwise the low five bits of TB1 times 10.
        pacing = ((tb[1] & 255) != 0) ? (tb[1] & 255) : (tb[0] & 0x1F) * 10;
        maxTransmit = tc[0] & 0xFF;

        if ((fiTable[fi] == 0) || (diTable[di] == 0))
            throw new AtrException(String.format(Locale.US, "Fl = %02X or Dl = %02X invalid", fi, di));

        DebugLog.trace();
        DebugLog.trace();

        // Host settings are copied first. A ptsType of 0 skips the search and uses Fl=Dl=1 at the
        // default baud rate.
        ptsParams.copyFrom(host.getPtsSettings());
        if (ptsParams.getPtsType() != 0)
        {
            // Type 1 starts from the card's fi and di; other nonzero types start from the host's
            // values.
            if (ptsParams.getPtsType() == 1)
                ptsParams.setFl(fi);

            if ((ptsParams.getFl() < 0) || (ptsParams.getFl() > 0xF) || (fiTable[ptsParams.getFl()] == 0))
                throw new IllegalArgumentException(String.format(Locale.US, "Fl = %02X invalid", ptsParams.getFl()));

            do
            {
                if (ptsParams.getPtsType() == 1)
                    ptsParams.setDl(di);

                if ((ptsParams.getDl() < 0) || (ptsParams.getDl() > 0xF) || (diTable[ptsParams.getDl()] == 0))
                    throw new IllegalArgumentException(String.format(Locale.US, "Dl = %02X invalid", ptsParams.getDl()));

                /* Look for a baud rate within the reader's maximum */
                ptsParams.setBaudRate(0);
                // Steps Dl via nextDl until clock*1000*D/F fits the maximum; e.g. clock 4000, F
                // 372, D 4 gives 43010, which fails against 38400.
                while (ptsParams.getDl() > 1)
                {
                    if ((fiTable[ptsParams.getFl()] != 0) && (diTable[ptsParams.getDl()] != 0))
                    {
                        int baudRate = ptsParams.getClock() * 1000 * diTable[ptsParams.getDl()] / fiTable[ptsParams.getFl()];
                        if (baudRate <= host.getMaxBaudRate())
                        {
                            ptsParams.setBaudRate(baudRate);
                            break;
                        }
                    }

                    ptsParams.nextDl();
                }

                // Fl=Dl=1 ends the search at the default baud rate.
                if ((ptsParams.getFl() == 1) && (ptsParams.getDl() == 1))
                {
                    ptsParams.setBaudRate(host.getDefaultBaudRate());
                    break;
                }

                // A nonzero status ends the search; otherwise nextFl supplies another Fl and the
                // loop retries.
                if (ptsParams.getStatus() != 0)
                    break;

                ptsParams.nextFl();
            }
            while (ptsParams.getStatus() == 0);
        }
        else
        {
            ptsParams.setFl(1);
            ptsParams.setDl(1);
            ptsParams.setBaudRate(host.getDefaultBaudRate());
        }

        // Integer division plus one; e.g. F 372, D 1, clock 4000 gives 372000000/4000000 + 1 = 94.
        etuFactor = (fiTable[ptsParams.getFl()] * 1000000) / (diTable[ptsParams.getDl()] * ptsParams.getClock() * 1000) + 1;

        waitingTime = 0;
        // TC1 of 0 sets guard mode 2, and 0xFF sets mode 1; otherwise waitingTime is TC1 times
        // etuFactor, e.g. 2*94 = 188.
        if (maxTransmit == 0)
            ptsParams.setGuardTimeMode(2);
        else if (maxTransmit == 0xFF)
            ptsParams.setGuardTimeMode(1);
        else
            waitingTime = maxTransmit * etuFactor;

        // ptsType must be 0, 1 or 2, or this index throws.
        String ptsType = ptsTypeNames[ptsParams.getPtsType()];

        DebugLog.trace();
        DebugLog.trace();
        DebugLog.trace();
        DebugLog.trace();

        // Mode 5 when TA2 is absent and either more than one protocol is listed or fi and di are
        // not both 1; otherwise mode 6.
        if (protocolT1Present == false && ((tdIncorrectCount > 1) || (fi != 1) || (di != 1)))
            host.setOperatingMode(5);
        else
            host.setOperatingMode(6);

        // Also true when TD1 is absent, since td[0] stays 0. E.g. WI 10, etu 94, Dl 1:
        // 10*960*94*1+1 = 902401.
        if ((td[0] & 0x0F) == 0)
        {
            specificModes |= 0x01;
            protocolT0.setWaitingInteger(tc[1] & 0xFF);
            if ((ptsParams.getDl() > 0) && (ptsParams.getDl() < 6))
                protocolT0.setWaitingTime((protocolT0.getWaitingInteger() * 960 * etuFactor * powerOfTwo(ptsParams.getDl() - 1)) +
                    1);
            else
                protocolT0.setWaitingTime((protocolT0.getWaitingInteger() * 960 * etuFactor * diTable[ptsParams.getDl()]) +
                    1);

            DebugLog.trace();
            DebugLog.trace();
            DebugLog.trace();
            DebugLog.trace();
        }

        if ((interfacesPresent & 0x02) != 0)
        {
            // Finds the first level whose TD names protocol 1, then skips consecutive such levels;
            // e.g. TD1=1 and TD2=0 select the second level's TA, TB and TC.
            for (i = 0; (i < 4) && (td[i] != 1); i++);
            for (; (i < 4) && (td[i] == 1); i++);
            if (i >= 4)
                throw new AtrException("T=1 specific data not found");

            specificModes |= 0x02;

            // Zero bytes fall back to IFSC 32, CWI 13 and BWI 4; EDC is bit 0 of TC.
            protocolT1.setIfsc((ta[i] & 0xFF) != 0 ? (ta[i] & 0xFF) : 32);
            protocolT1.setCwi((tb[i] & 0x0F) != 0 ? (tb[i] & 0x0F) : 13);
            protocolT1.setBwi(((tb[i] & 0xF0) >> 4) != 0 ? ((tb[i] & 0xF0) >> 4) : 4);
            protocolT1.setEdc((tc[i] & 0xFF) & 0x01);

            // E.g. CWI 13 and etu 94 give (8192+11)*94+1 = 771083.
            protocolT1.setCwt(((powerOfTwo(protocolT1.getCwi()) + 11) * etuFactor) + 1);
            // E.g. BWI 4 and etu 94 give 1600000+1+1034 = 1601035.
            protocolT1.setBwt(((powerOfTwo(protocolT1.getBwi()) * 1000000) / 10 + 1) + (etuFactor * 11));

            DebugLog.trace();
            DebugLog.trace();
            DebugLog.trace();
            DebugLog.trace();
        }

        // In mode 6, with TA2 present the mask is the single bit named by TA2's low nibble;
        // otherwise it copies specificModes.
        if (host.getOperatingMode() == 6)
            ptsMask = protocolT1Present ? (1 << (ta[1] & 0x0F)) : specificModes;

        DebugLog.trace();

        specificModes |= 0x10000;
    }

    /**
     * Returns 2 to the power c by shifting; zero or negative c gives 1, and c of 31 or more
     * overflows int.
     */
    private static int powerOfTwo(int c)
    {
        int x = 1;
        while (c-- > 0)
            x <<= 1;

        return x;
    }
}
