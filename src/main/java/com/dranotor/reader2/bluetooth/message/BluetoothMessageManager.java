/*
 * Declares two operations on Message objects, one writing and one reading, and either may throw
 * ReaderException.
 */
package com.dranotor.reader2.bluetooth.message;

import com.dranotor.ReaderException;
import com.dranotor.Message;

/**
 * 根据不同的通信方式进行消息的读写
 */
public interface BluetoothMessageManager {

    void writeMessage(Message msg) throws ReaderException;

    Message readMessage() throws ReaderException;

}
