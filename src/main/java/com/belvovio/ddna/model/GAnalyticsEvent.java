package com.belvovio.ddna.model;

import java.util.HashMap;
import java.util.Map;

/**
 * An analytics event in the Google Analytics hit form (the map HitBuilders.EventBuilder builds):
 * type "event", category, action, label.
 */
public class GAnalyticsEvent {
    private final Map<String, String> params = new HashMap<>();

    private GAnalyticsEvent(String appId, String category, boolean success, String label) {
        params.put("&t", "event");
        params.put("&aid", appId);
        params.put("&ec", category);
        params.put("&ea", success ? "success" : "failure");
        params.put("&el", label);
    }

    public Map<String, String> getParams() {
        return params;
    }

    public static GAnalyticsEvent verify(String pkg, String fileExtension, boolean success) {
        return new GAnalyticsEvent(pkg, "verify", success, fileExtension);
    }

    public static GAnalyticsEvent timestamp(String pkg, String format, String providerUrl, boolean success) {
        return new GAnalyticsEvent(pkg, "timestamp", success, format + " " + providerUrl);
    }

    public static GAnalyticsEvent authentication(String pkg, String provider, String issuer, String host, boolean success) {
        return new GAnalyticsEvent(pkg, "authentication", success, provider + " " + issuer + " " + host);
    }
}
