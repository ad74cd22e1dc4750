/*
 * Implemented by ReaderMessage, which both BluetoothReader.mReaderTransmit methods return.
 */
package com.dranotor;

/** A message exchanged with a reader: its raw bytes. */
public interface Message {
    byte[] getValue();

    void setValue(byte[] value);
}
