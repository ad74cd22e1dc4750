/*
 * Describes a scanned device by name, address, last signal strength and a pairing flag, and turns
 * the signal strength into a coarse level through fixed dBm thresholds. Identity rests on name and
 * address only, so RSSI and the pairing flag can change without affecting equals or hashCode.
 */
package com.belvovio.ddna.model;

import java.io.Serializable;

public class BluetoothDeviceInfo implements Serializable {

    private static final String TAG = BluetoothDeviceInfo.class.getName();

    public enum RSSILevel
    {
        NONE,
        LOW,
        MEDIUM,
        HIGH
    }

    /**
     * Lower bounds of the HIGH, MEDIUM and LOW bands in getRssiLevel; anything below -90 falls to
     * NONE.
     */
    private static final int SIGNAL_STRENGTH_1 = -75;   // dBm max strength
    private static final int SIGNAL_STRENGTH_2 = -85;   // dBm medium strength
    private static final int SIGNAL_STRENGTH_3 = -90;   // dBm min strength

    private String name;
    private String address;
    private int rssi;
    private boolean bPairing;

    public BluetoothDeviceInfo(String name, String address, int rssi, boolean bPairing) {
        this.name = name;
        this.rssi = rssi;
        this.address = address;
        this.bPairing = bPairing;
    }

    public BluetoothDeviceInfo(String name, String address, int rssi) {
        this(name, address, rssi, false);
    }

    /**
     * Leaves rssi at 0, which getRssiLevel reports as HIGH because 0 is above -75.
     */
    public BluetoothDeviceInfo(String name, String address) {
        this(name, address, 0, false);
    }

    /**
     * Matches only objects of exactly this class, not subclasses, with an equal non-null name and
     * an equal non-null address; a null name or address on this side gives false.
     */
    @Override
    public boolean equals(Object obj) {
        Boolean result = false;

        if(obj != null && obj.getClass().equals(BluetoothDeviceInfo.class) && name != null) {
            if ((name.equals(((BluetoothDeviceInfo) obj).name)) && (address != null) && (address.equals(((BluetoothDeviceInfo) obj).address)))
                result = true;
        }
        return result;
    }

    @Override
    public int hashCode() {
        return name.hashCode() + address.hashCode();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public boolean isPairing() { return bPairing; }

    public void setPairing(boolean pairing) { bPairing = pairing; }

    /**
     * Get RSSILevel: this value is obtained from current RSSI signal value
     * (valid between min of SIGNAL_STRENGTH_3 and max of SIGNAL_STRENGTH_1)
     * @return RSSILevel value
     */
    public RSSILevel getRssiLevel() {

        // Example: -80 dBm fails the -75 test, passes the -85 test and gives MEDIUM; -88 gives
        // LOW; -95 passes none and stays NONE.
        RSSILevel retVal = RSSILevel.NONE;

        if (rssi >= SIGNAL_STRENGTH_1) {
            retVal = RSSILevel.HIGH;
        } else if ((rssi >= SIGNAL_STRENGTH_2) && (rssi < SIGNAL_STRENGTH_1)) {
            retVal = RSSILevel.MEDIUM;
        } else if ((rssi >= SIGNAL_STRENGTH_3) && (rssi < SIGNAL_STRENGTH_2)) {
            retVal = RSSILevel.LOW;
        }

        return retVal;
    }
}
