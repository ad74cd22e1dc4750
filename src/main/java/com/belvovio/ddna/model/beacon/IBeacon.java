package com.belvovio.ddna.model.beacon;

import java.util.Locale;

/**
 * An iBeacon advertisement: proximity UUID, major, minor, calibrated tx power and the RSSI it was
 * received with.
 */
public class IBeacon {
    private final String proximityUuid;
    private final int major;
    private final int minor;
    private final int txPower;
    private final int rssi;

    private IBeacon(String proximityUuid, int major, int minor, int txPower, int rssi) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.rssi = rssi;
    }

    /**
     * Finds the iBeacon prefix (0x02 0x15 after the two company-id bytes) in the raw scan record
     * and reads UUID, major, minor and tx power after it; returns null when the record is no
     * iBeacon.
     */
    public static IBeacon fromScanData(byte[] scanData, int rssi) {
        if (scanData == null) return null;
        for (int start = 2; start + 25 <= scanData.length; start++) {
            if ((scanData[start + 2] & 0xff) == 0x02 && (scanData[start + 3] & 0xff) == 0x15) {
                StringBuilder hex = new StringBuilder();
                for (int i = start + 4; i < start + 20; i++)
                    hex.append(String.format(Locale.US, "%02x", scanData[i] & 0xff));
                String uuid = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16)
                        + "-" + hex.substring(16, 20) + "-" + hex.substring(20, 32);
                int major = ((scanData[start + 20] & 0xff) << 8) | (scanData[start + 21] & 0xff);
                int minor = ((scanData[start + 22] & 0xff) << 8) | (scanData[start + 23] & 0xff);
                return new IBeacon(uuid, major, minor, scanData[start + 24], rssi);
            }
        }
        return null;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
