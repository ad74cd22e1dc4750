/*
 * Names the two reader settings that the parameter get and set calls can address.
 */
package com.dranotor;

public enum ReaderParameter 
{
    mReaderParamBateryLevel,
    mReaderParamAdTimeout;
}
