/*
 * Extends BluetoothMessageManager with the link state, the card commands and the pairing and
 * session commands of the new firmware. Each command returns an int status and writes its results
 * into the array arguments. Pairing yields a handle and a connection key; OpenSession takes both,
 * and CloseSession and DevicePairClear take the handle.
 */
package com.dranotor.reader2.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.dranotor.ReaderException;
import com.dranotor.reader2.bluetooth.message.BluetoothMessageManager;

/** A GATT link to a reader (new firmware) and the reader commands over it. */
public interface BluetoothReaderConnection extends BluetoothMessageManager {
    void reConnect() throws ReaderException;

    int getConnectionState();

    int Disconnect();

    boolean isClose();

    void close();

    BluetoothDevice getDevice();

    int TransmitAPDU(byte[] request, int requestLen, byte[] response, int[] responseLen, int timeout);

    int Transmit(byte[] request, int requestLen, byte[] response, int[] responseLen, int timeout);

    int PowerOff();

    int PowerON(byte[] atr, int[] atrLen);

    int GetParameter(int tag, int[] value);

    int SetParameter(int tag, int value);

    int DevicePair(byte[] authKey, int[] handle, byte[] connectionKey);

    int DevicePairClear(int handle);

    int OpenSession(int handle, byte[] connectionKey);

    int CloseSession(int handle);
}
