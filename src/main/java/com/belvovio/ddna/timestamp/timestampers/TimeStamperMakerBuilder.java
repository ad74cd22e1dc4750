/*
 * Collects the format, provider, input path and context, then maps the format to the matching
 * TimeStamperMaker subclass. build() returns null when no format was set or when it is not TST,
 * TSD, TSR or M7M, and the chosen constructor needs both provider and context to be set.
 */
package com.belvovio.ddna.timestamp.timestampers;

import android.content.Context;
import android.net.Uri;

import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel;

public class TimeStamperMakerBuilder {
    private String timestampFormat;
    private String inputFile;
    private TimestampProviderModel provider;
    private Context context;

    public TimeStamperMakerBuilder setTimestampFormat(String timestampFormat) {
        // The format is uppercased so that, for example, "m7m" still matches the M7M case in
        // build(); a null argument throws here.
        this.timestampFormat = timestampFormat.toUpperCase();
        return this;
    }

    public TimeStamperMakerBuilder setProvider(TimestampProviderModel provider) {
        this.provider = provider;
        return this;
    }

    public TimeStamperMakerBuilder setInputFile(String inputFile) {
        // Only the URI's path is kept, so a file: URI is reduced to its path part, while a plain
        // absolute path comes back unchanged.
        this.inputFile = Uri.parse(inputFile).getPath();
        return this;
    }

    public TimeStamperMakerBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public TimeStamperMaker build() {
        if (timestampFormat != null) {
            switch (timestampFormat) {
                case "TST":
                    return new TimeStamperTSTMaker(provider, inputFile, context);
                case "TSD":
                    return new TimeStamperTSDMaker(provider, inputFile, context);
                case "TSR":
                    return new TimeStamperTSRMaker(provider, inputFile, context);
                case "M7M":
                    return new TimeStamperM7MMaker(provider, inputFile, context);
            }
        }
        return null;
    }
}
