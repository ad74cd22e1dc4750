// Stands in for play-services-analytics-impl (not served by Maven Central; Universal Analytics stopped taking hits in
// 2023): one instance per process, handing out trackers for a tracker configuration resource.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /**
     * Unlike the library, this never reads the configuration resource.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
