/*
 * Wraps one reader connection from BluetoothReaderManagerImpl and forwards card commands to it.
 * mReaderConnect must succeed first; every other call goes through link, which throws while there
 * is no connection or it is closed. Only the APDU and Transmit exchanges turn a non-zero status
 * into an exception; the other calls return the link's status as is.
 */
package com.dranotor.reader.bluetooth;

import android.content.Context;

import com.dranotor.Message;
import com.dranotor.ReaderConnectCallback;
import com.dranotor.ReaderException;
import com.dranotor.ReaderMessage;
import com.dranotor.ReaderParameter;
import com.dranotor.reader.bluetooth.impl.BluetoothReaderManagerImpl;

import java.util.Arrays;

/** Reader API (old firmware): connect by name, then card commands on that link. */
public class BluetoothReader {
    /**
     * Size of the buffer that mReaderTransmit lends the link for a response.
     */
    private static final int MAX_RESPONSE = 1024;
    private final BluetoothReaderManagerImpl manager;
    private BluetoothReaderConnection connection;

    public BluetoothReader(Context context) throws ReaderException {
        manager = new BluetoothReaderManagerImpl(context);
    }

    private BluetoothReaderConnection link() throws ReaderException {
        if (connection == null || connection.isClose()) throw new ReaderException("Reader not connected");
        return connection;
    }

    public void mReaderConnect(String readerName, ReaderConnectCallback callback) throws ReaderException {
        // Replaces any earlier connection with the new one.
        connection = manager.connectReader(readerName, callback);
    }

    public void mReaderDisconnect() throws ReaderException {
        link().Disconnect();
    }

    /** A failed exchange (a non-zero status of the link) is a ReaderException, as the adapters expect. */
    public int mReaderTransmitAPDU(byte[] cmd, int cmdLen, byte[] rsp, int[] rspLen, int timeout) throws ReaderException {
        int status = link().TransmitAPDU(cmd, cmdLen, rsp, rspLen, timeout);
        if (status != 0) throw new ReaderException("APDU exchange failed: " + status);
        // Always 0 here, since any other status has already thrown.
        return status;
    }

    public int mReaderPowerON(byte[] atr, int[] atrLen) throws ReaderException {
        return link().PowerON(atr, atrLen);
    }

    public int mReaderPowerOFF() throws ReaderException {
        return link().PowerOff();
    }

    public Message mReaderTransmit(Message request, int timeout) throws ReaderException {
        byte[] rsp = new byte[MAX_RESPONSE];
        int[] len = new int[1];
        int r = link().Transmit(request.getValue(), request.getValue().length, rsp, len, timeout);
        if (r != 0) throw new ReaderException("Transmit failed: " + r);
        Message response = new ReaderMessage();
        // Trims the reply to the length the link reported in len[0].
        response.setValue(Arrays.copyOf(rsp, len[0]));
        return response;
    }

    public int mReaderGetParameter(ReaderParameter parameter, int[] value) throws ReaderException {
        // The parameter's ordinal is sent as its tag, so the order of ReaderParameter's constants
        // must match the reader's tags.
        return link().GetParameter(parameter.ordinal(), value);
    }

    public int mReaderSetParameter(ReaderParameter parameter, int value) throws ReaderException {
        return link().SetParameter(parameter.ordinal(), value);
    }

    public int mReaderDeviceAuth(byte[] key) throws ReaderException {
        return link().DeviceAuth(key);
    }
}
