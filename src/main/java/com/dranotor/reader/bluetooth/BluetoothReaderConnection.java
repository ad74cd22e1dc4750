/*
 * Each command returns an int status and writes its results into the array arguments: the response
 * and its length in responseLen[0], the ATR and its length, or a parameter value in value[0].
 * BluetoothReader treats a non-zero status from Transmit or TransmitAPDU as a failure.
 */
package com.dranotor.reader.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.dranotor.Message;
import com.dranotor.ReaderException;

/** A GATT link to a reader (old firmware) and the reader commands over it. */
public interface BluetoothReaderConnection {
    Message readMessage() throws ReaderException;

    void writeMessage(Message message) throws ReaderException;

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

    int DeviceAuth(byte[] key);
}
