// Stands in for Fabric's com.crashlytics.sdk.android:crashlytics (not served by Maven Central; the service is shut
// down): breadcrumbs and caught exceptions go to the device log instead of a crash-report server.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, throwable);
    }
}
