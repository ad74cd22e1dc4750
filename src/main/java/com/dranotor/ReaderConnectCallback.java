package com.dranotor;

/**
 * Receives connection events for one reader from either stack.
 */
public interface ReaderConnectCallback {
    /**
     * Bluetooth reader connected
     * @param readerName
     * @param status
     */
    void didDeviceConnected(String readerName, int status);

    /**
     * Bluetooth reader disconnected
     * @param readerName
     */
    void didDeviceDisconnected(String readerName);
}
