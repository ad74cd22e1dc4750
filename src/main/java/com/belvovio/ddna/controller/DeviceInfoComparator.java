/*
 * Orders scanned device entries by name with case-sensitive String.compareTo, so "Z" sorts before
 * "a".
 */
package com.belvovio.ddna.controller;

import java.util.Comparator;

public class DeviceInfoComparator implements Comparator<BluetoothScanner.BluetoothDeviceInfo> {
    @Override
    public int compare(BluetoothScanner.BluetoothDeviceInfo o1, BluetoothScanner.BluetoothDeviceInfo o2) {
        return o1.getName().compareTo(o2.getName());
    }
}
