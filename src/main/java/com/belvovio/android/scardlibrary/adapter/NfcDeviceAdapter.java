/*
 * Adapter for NFC readers that forwards connect, reconnect, disconnect, transmit, getAtr and
 * getStatus to the NfcDeviceManager obtained from the stored context, holding no card state
 * itself. activate does nothing.
 */
package com.belvovio.android.scardlibrary.adapter;

import android.content.Context;

import com.belvovio.android.scardlibrary.Winscard;
import com.belvovio.android.scardlibrary.manager.NfcDeviceManager;
import com.belvovio.android.scardlibrary.parameters.SCardConnectParams;
import com.belvovio.android.scardlibrary.parameters.SCardDisconnectParams;
import com.belvovio.android.scardlibrary.parameters.SCardGetAttribParams;
import com.belvovio.android.scardlibrary.parameters.SCardReconnectParams;
import com.belvovio.android.scardlibrary.parameters.SCardStatusParams;
import com.belvovio.android.scardlibrary.parameters.SCardTransmitParams;

public class NfcDeviceAdapter extends DeviceAdapter {
    /**
     * Unlike the USB and Bluetooth adapters, the constructor does no device lookup and declares no
     * DeviceNotFoundException.
     */
    public NfcDeviceAdapter(Context context, String readerName) {
        super(context, readerName);
    }

    @Override
    public void activate() {

    }

    @Override
    public long connect(SCardConnectParams scConnectParams) {
        // The manager is looked up again on every call rather than kept in a field, and its status
        // code is returned unchanged.
        return NfcDeviceManager.getInstance(getContext())
                .connect(scConnectParams);
    }

    @Override
    public long reconnect(SCardReconnectParams scReconnectParams) {
        return NfcDeviceManager.getInstance(getContext())
                .reconnect(scReconnectParams);
    }

    @Override
    public long disconnect(SCardDisconnectParams scDisconnectParams) {
        // Only IllegalStateException is caught; any other exception from the manager reaches the
        // caller.
        try {
            return NfcDeviceManager.getInstance(getContext())
                    .disconnect(scDisconnectParams);
        } catch (IllegalStateException e) {
            // An IllegalStateException here is treated as a completed disconnect
            return Winscard.SCARD_S_SUCCESS;
        }

    }

    @Override
    public long transmit(SCardTransmitParams transmitParams) {
        return NfcDeviceManager.getInstance(getContext())
                .transmit(transmitParams);
    }

    @Override
    public long getAtr(SCardGetAttribParams scGetAttribParams) {
        return NfcDeviceManager.getInstance(getContext())
                .getAtr(scGetAttribParams);
    }

    @Override
    public long getStatus(SCardStatusParams scStatusParams) {
        return NfcDeviceManager.getInstance(getContext()).
                getStatus(scStatusParams);
    }
}
