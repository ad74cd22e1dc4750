/*
 * Subclass of TimeStamperMaker that supplies the M7M format name, which the base constructor uses
 * as the output file extension and for the detached check.
 */
package com.belvovio.ddna.timestamp.timestampers;

import android.content.Context;

import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel;
import com.belvovio.ddna.Constants;

public class TimeStamperM7MMaker extends TimeStamperMaker {


    public TimeStamperM7MMaker(TimestampProviderModel provider, String inputFile, Context context){
        super(provider, inputFile, context);
    }

    public String getTimestampFormatName() {
        return Constants.Type.M7M.name();
    }

}
