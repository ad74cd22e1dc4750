package com.dranotor;

/**
 * Called once for each new reader found during a scan.
 */
public interface ReaderScanCallback {

    /**
     * Bluetooth reader discovered
     * @param readerName
     */
    void didDeviceDiscovered(String readerName);
}
