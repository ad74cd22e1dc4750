/*
 * Finds readers either in one scan bounded by a timeout or between scanReaderBegin and
 * scanReaderEnd, and opens a connection to a reader by its name.
 */
package com.dranotor.reader2.bluetooth;

import com.dranotor.ReaderConnectCallback;
import com.dranotor.ReaderException;
import com.dranotor.ReaderScanCallback;

public interface BluetoothReaderManager {
    void scanReader(ReaderScanCallback callback, int timeout);

    BluetoothReaderConnection connectReader(String readerName, ReaderConnectCallback callback) throws ReaderException;

    void scanReaderBegin(ReaderScanCallback callback) throws ReaderException;

    void scanReaderEnd() throws ReaderException;
}
