/*
 * Wraps Crashlytics behind two static calls that forward a caught exception or a log message.
 */
package com.belvovio.ddna;

import com.crashlytics.android.Crashlytics;

public final class CrashHandler {

    public static void logException(Exception e) {
        Crashlytics.logException(e);
    }

    public static void log(String message) {
        Crashlytics.log(message);
    }
}
