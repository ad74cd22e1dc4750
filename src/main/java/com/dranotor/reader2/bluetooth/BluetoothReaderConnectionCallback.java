/*
 * Reports each connect attempt with its status, and each disconnect, each time with the reader
 * device.
 */
package com.dranotor.reader2.bluetooth;

import android.bluetooth.BluetoothDevice;

/** Link events of a reader connection; status 0 on connect is success. */
public interface BluetoothReaderConnectionCallback {
    void onConnect(BluetoothDevice device, int status);

    void onDisconnect(BluetoothDevice device);
}
