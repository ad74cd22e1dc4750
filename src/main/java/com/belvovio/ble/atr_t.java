package com.belvovio.ble;

import com.dranotor.reader2.util.Hex;

/**
 * ATR class
 *
 */
public class atr_t {

  public byte[] mAtr;

  // The following are the binary values of the elements of an ATR.
  protected byte scT0, scTA1, scTB1, scTC1, scTD1;
  protected byte scTA2, scTB2, scTC2, scTD2, scTA3, scTB3, scTC3, scTD3;
  protected byte scHistoricalBytesLen;
  protected byte[] scHistoricalBytes;
  protected byte scChecksum;
  
  // This is the printable content of the ATR
  protected String mPrintable;

  protected boolean scChecksumPresent;
  protected boolean scChecksumValid;

  // Maximum segment length, limited by TA3 when present
  protected int scMaxSegmentLength;

  protected static final byte DEFAULT_WI = 0x0A; ///< default WI
  protected static final byte DEFAULT_FI_DI = 0x11; ///< default FI,DI
  protected static final int MAX_TPDU_LEN = 247;
  protected static final byte DEFAULT_GUARD_TIME = 0; /**< default extra guard time */

	public atr_t() {
    mAtr=null;
      scHistoricalBytesLen = 0;
      scHistoricalBytes = new byte[0];
      scChecksum=0;
      mPrintable="";
	}
	
	public atr_t(byte[] atr) {
		this();
		this.parse(atr);
	}

  /**
   * Compute the expected TCK byte as the exclusive-or of all bytes from T0
   * up to, but not including, TCK.
   * @param atr
   * @return byte The computed TCK byte
   */
  static byte compute_tck(final byte[] atr)
  {
    // Seeding with atr[0] and XORing it again in the loop cancels TS, so the result covers T0 up
    // to the byte before TCK. For 3B 81 80 01 01 it is 81^80^01 = 00.
    byte tck=atr[0];
    for (int i = 0 ; i < atr.length; i++)
    {
      tck^=atr[i];
    }
    // Removed TCK from XOR computation
    tck^=atr[atr.length-1];

    return tck;
  }

  protected atr_t parse(byte[] atr) {
    atr_t res=this;

    // Clone to persist it
    res.mAtr=atr.clone();

    res.scT0=0;
    res.scTA1=DEFAULT_FI_DI;
    res.scTB1=DEFAULT_GUARD_TIME;
    res.scTC1=0;
    res.scTC2=DEFAULT_WI;
    res.scTD1=0;
    res.scTA2=0;
    res.scTB2=0;
    res.scTD2=0;
    res.scTA3=0;
    res.scTB3=0;
    res.scTC3=0;
    res.scTD3=0;
    res.mPrintable="";
    res.scMaxSegmentLength=MAX_TPDU_LEN;
    res.scHistoricalBytes=new byte[0];
    res.scHistoricalBytesLen=0;
    res.scChecksum=0;
    res.scChecksumPresent=false;
    res.scChecksumValid=false;

    // Only a TS of 0x3B is decoded. Anything else, or fewer than 3 bytes, keeps the defaults set
    // above, and the printable text is just the RAW hex.
    if (atr.length >= 3 && atr[0] == 0x3B) {
      res.scT0 = atr[1];

      // Mask to get the number of historical bytes
      res.scHistoricalBytesLen = (byte) (res.scT0 & 0x0F);

      // This is the pointer to the current position in the ATR
      byte offset = 2;

      // TA1 is present
      if ((res.scT0 & 0x10) != 0) {
        res.scTA1 = atr[offset++];

        // Current TA1
        res.mPrintable+=String.format("TA1=%02x, ", res.scTA1);
      }
      // There is a TB1
      if ((res.scT0 & 0x20) != 0) {
        res.scTB1 = atr[offset++];

        // Current TB1
        res.mPrintable+=String.format("TB1=%02x, ", res.scTB1);
      }
      // There is a TC1
      if ((res.scT0 & 0x40) != 0) {
        res.scTC1 = atr[offset++];

        // Current TC1
        res.mPrintable+=String.format("TC1=%02x, ", res.scTC1);
      }
      // There is a TD1
      if ((res.scT0 & 0x80) != 0) {
        res.scTD1 = atr[offset++];

        // Current TD1
        res.mPrintable+=String.format("TD1=%02x, ", res.scTD1);
      }
      // TD1 announces further interface bytes
      if ((res.scTD1 & 0xF0) != 0) {
        // There is a TA2
        if ((res.scTD1 & 0x10) != 0) {
          res.scTA2 = atr[offset++];

          // Current TA2
          res.mPrintable+=String.format("TA2=%02x, ", res.scTA2);
        }
        // there is a TB2
        if ((res.scTD1 & 0x20) != 0) {
          res.scTB2 = atr[offset++];

          // Current TB2
          res.mPrintable+=String.format("TB2=%02x, ", res.scTB2);
        }
        // There is a TC2
        if ((res.scTD1 & 0x40) != 0) {
          res.scTC2 = atr[offset++];

          // Current ATC2
          res.mPrintable+=String.format("TC2=%02x, ", res.scTC2);
        }
        // There is a TD2
        if ((res.scTD1 & 0x80) != 0) {
          res.scTD2 = atr[offset++];

          // Current ATD2
          res.mPrintable+=String.format("TD2=%02x, ", res.scTD2);
        }
        // TD2 announces further interface bytes
        if ((res.scTD2 & 0xF0) != 0) {
          // There is a TA3
          if ((res.scTD2 & 0x10) != 0) {
            res.scTA3 = atr[offset++];
            // TA3 can only lower the segment length below 247. For example, 0x20 gives 32, while
            // 0xFE keeps 247.
            if((res.scTA3 & 0xff) < MAX_TPDU_LEN) res.scMaxSegmentLength = res.scTA3 & 0xff;
            // Current ATA3
            res.mPrintable+=String.format("TA3=%02x, ", res.scTA3);
          }
          // there is a TB3
          if ((res.scTD2 & 0x20) != 0) {
            res.scTB3 = atr[offset++];
            // Current ATB3
            res.mPrintable+=String.format("TB3=%02x, ", res.scTB3);
          }
          // There is a TC3
          if ((res.scTD2 & 0x40) != 0) {
            res.scTC3 = atr[offset++];
            // Current ATC3
            res.mPrintable+=String.format("TC3=%02x, ", res.scTC3);
          }
          // There is a TD3
          if ((res.scTD2 & 0x80) != 0) {
            res.scTD3 = atr[offset++];
            // Current ATD3
            res.mPrintable+=String.format("TD3=%02x, ", res.scTD3);
          }
        }
      }

      // And compute the historical string
      if( res.scHistoricalBytesLen<=(atr.length-offset)) {
        res.scHistoricalBytes = new byte[res.scHistoricalBytesLen];
        System.arraycopy(atr, offset, res.scHistoricalBytes, 0, res.scHistoricalBytesLen);
        // Current Historical String
        res.mPrintable+=String.format("HB=%s, ", Hex.encodeToString(res.scHistoricalBytes));
      }

      // Is the ATR longer than expected checksum should be present
      if (res.scHistoricalBytesLen==atr.length-offset-1) { // If so check it.
        res.scChecksum = atr[atr.length - 1];
        res.scChecksumPresent=true;
        // Compute the TCK
        byte aTCK = compute_tck(atr);

        // Is it valid?
        res.scChecksumValid = (aTCK == res.scChecksum);
        if(res.scChecksumValid) {
          // Current ATR checksum
          res.mPrintable+=String.format("CK=%02x, ", res.scChecksum);
        } else {
          // Current ATR checksum
          res.mPrintable+=String.format("Invalid CK=%02x (expected=%02X), ", res.scChecksum, aTCK);
        }
      }
    }

    // Get the ATR in Hex
    res.mPrintable+="RAW="+Hex.encodeToString(res.mAtr);

    // Return the parsed ATR
    return res;
  }

  @Override
  public String toString() {
    return mPrintable;
  }

  /**
   * Get raw ATR belonging to this object
   * @return raw ATR as hex string
   */
	public String toRawString() {
      return Hex.encodeToString(mAtr);
	}
}
