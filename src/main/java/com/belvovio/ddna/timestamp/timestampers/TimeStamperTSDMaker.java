/*
 * Subclass of TimeStamperMaker supplying the TSD format name; the base class lowercases it into
 * the output extension, giving names ending in .tsd.
 */
package com.belvovio.ddna.timestamp.timestampers;

import android.content.Context;

import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel;
import com.belvovio.ddna.Constants;

public class TimeStamperTSDMaker extends TimeStamperMaker {

    public TimeStamperTSDMaker(TimestampProviderModel provider, String inputFile, Context context) {
        super(provider, inputFile, context);
    }

    public String getTimestampFormatName() {
        return Constants.Type.TSD.name();
    }


}
