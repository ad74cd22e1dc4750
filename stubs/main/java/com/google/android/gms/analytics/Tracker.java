// Stands in for play-services-analytics-impl's Tracker (not served by Maven Central): a sent hit is written to the
// device log, with the tracker configuration resource it belongs to, instead of going to the analytics server.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final int configResId;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void send(Map<String, String> params) {
        Log.i("GAv4", "hit (tracker 0x" + Integer.toHexString(configResId) + "): " + params);
    }
}
