/*
 * Carries an SCardGetAttrib request and holds the attribute value an adapter fills in.
 * getPcbAttrLen is derived from the held array, so length and value never disagree.
 */
package com.belvovio.android.scardlibrary.parameters;

import java.util.List;

/** SCardGetAttrib arguments and the attribute value returned. */
public class SCardGetAttribParams {
    private final long hCard, dwAttrId;
    private byte[] pbAttr = new byte[0];

    public SCardGetAttribParams(long hCard, long dwAttrId) {
        this.hCard = hCard;
        this.dwAttrId = dwAttrId;
    }

    public long gethCard() { return hCard; }
    public byte[] getPbAttr() { return pbAttr; }
    public long getPcbAttrLen() { return pbAttr.length; }

    public void setAttrValue(byte[] value) {
        // null becomes an empty array; otherwise a clone is kept, so later changes to the caller's
        // array do not show here.
        pbAttr = value == null ? new byte[0] : value.clone();
    }

    public void setAttrValue(List<Byte> value) {
        pbAttr = new byte[value.size()];
        for (int i = 0; i < pbAttr.length; i++) pbAttr[i] = value.get(i);
    }
}
