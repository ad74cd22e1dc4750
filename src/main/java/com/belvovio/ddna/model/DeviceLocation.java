package com.belvovio.ddna.model;

import java.io.Serializable;

/**
 * Where the phone was when the key was last seen.
 */
public class DeviceLocation implements Serializable {
    private final double latitude;
    private final double longitude;
    private final long timeMillis;

    public DeviceLocation(double latitude, double longitude, long timeMillis) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.timeMillis = timeMillis;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getTimeMillis() {
        return timeMillis;
    }
}
