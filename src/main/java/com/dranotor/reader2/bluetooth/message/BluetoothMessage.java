/*
 * Creates a ReaderMessage whose value is set from the byte array passed to the constructor.
 */
package com.dranotor.reader2.bluetooth.message;

import com.dranotor.ReaderMessage;

/**
 * 用于蓝牙通信的消息
 */
public class BluetoothMessage extends ReaderMessage {

    public BluetoothMessage(byte[] value) {
        super();
        setValue(value);
    }

}
