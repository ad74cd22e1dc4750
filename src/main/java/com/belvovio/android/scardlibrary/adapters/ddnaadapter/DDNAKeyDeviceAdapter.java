/*
 * Exposes the Bluetooth key as a PC/SC-style reader. connect opens and authenticates a BTReaderNG
 * session and powers the card up to get its ATR. transmit relays one APDU, getStatus reports
 * presence from the held session and ATR, and disconnect drops both. reader and atr are set only
 * by a successful connect and cleared together by disconnect, so transmit and getStatus treat them
 * as the sign of a live card. Results are Winscard status codes rather than exceptions.
 */
package com.belvovio.android.scardlibrary.adapters.ddnaadapter;

import android.content.Context;

import com.belvovio.android.scardlibrary.Configuration;
import com.belvovio.android.scardlibrary.Winscard;
import com.belvovio.android.scardlibrary.adapter.BluetoothDeviceAdapter;
import com.belvovio.android.scardlibrary.exception.DeviceNotFoundException;
import com.belvovio.android.scardlibrary.parameters.SCardConnectParams;
import com.belvovio.android.scardlibrary.parameters.SCardDisconnectParams;
import com.belvovio.android.scardlibrary.parameters.SCardStatusParams;
import com.belvovio.android.scardlibrary.parameters.SCardTransmitParams;
import com.belvovio.ble.BTReaderNG;
import com.belvovio.ble.Logger;

import java.io.IOException;
import java.util.Arrays;

/** The Digital DNA Bluetooth key as a PC/SC reader, through BTReaderNG. */
public class DDNAKeyDeviceAdapter extends BluetoothDeviceAdapter {
    private static final String TAG = DDNAKeyDeviceAdapter.class.getSimpleName();
    private BTReaderNG reader;
    private byte[] atr;

    public DDNAKeyDeviceAdapter(Context context, String readerName) throws DeviceNotFoundException {
        super(context, readerName);
    }

    @Override
    public void activate() {
        // activate only registers this adapter class under a display name in Configuration; it
        // opens no connection.
        Configuration.addDevices(new Configuration.DeviceInfo("DigitalDNA Key", null, "Digital DNA Key - ",
                DDNAKeyDeviceAdapter.class));
    }

    @Override
    public long connect(SCardConnectParams params) {
        try {
            reader = BTReaderNG.connect(getContext(), getReaderName());
            // The status is set before powerOn; if powerOn or any other step throws, the catch
            // calls disconnect, which sets it back to false and clears reader and atr.
            setConnectionStatus(true);
            atr = reader.powerOn();
            setAtr(atr);
            // The active protocol is always reported as T=1, whatever the caller preferred.
            params.setPdwActiveProtocol(Winscard.SCARD_PROTOCOL_T1);
            return Winscard.SCARD_S_SUCCESS;
        } catch (Exception e) {
            Logger.error(TAG, e);
            // disconnect never reads its params, so null is enough here.
            disconnect(null);
            return Winscard.SCARD_E_NOT_READY;
        }
    }

    @Override
    public long disconnect(SCardDisconnectParams params) {
        if (reader != null) reader.disconnect();
        reader = null;
        atr = null;
        setConnectionStatus(false);
        return Winscard.SCARD_S_SUCCESS;
    }

    @Override
    public long transmit(SCardTransmitParams params) {
        if (reader == null) return Winscard.SCARD_E_READER_UNAVAILABLE;
        try {
            // Sends exactly cbSendLength bytes of the send buffer. The response is copied only
            // when it fits the caller's receive buffer, and cbRecvLength is then set to its
            // length; for example, a 2-byte status word gives 2.
            byte[] r = reader.transmit(Arrays.copyOf(params.getSendBuffer(), (int) params.getCbSendLength()));
            if (r.length > params.getRecvBuffer().length) return Winscard.SCARD_E_INVALID_PARAMETER;
            System.arraycopy(r, 0, params.getRecvBuffer(), 0, r.length);
            params.setCbRecvLength(r.length);
            return Winscard.SCARD_S_SUCCESS;
        } catch (IOException e) {
            Logger.error(TAG, e);
            return Winscard.SCARD_E_COMM_DATA_LOST;
        }
    }

    @Override
    public long getStatus(SCardStatusParams params) {
        params.setSzReaderName(getReaderName());
        params.setPcchReaderLen(getReaderName() == null ? 0 : getReaderName().length());
        params.setPdwProtocol(Winscard.SCARD_PROTOCOL_T1);
        // Present only between a successful connect and the next disconnect, when both a session
        // and its ATR are held.
        params.setPdwState(reader != null && atr != null ? Winscard.SCARD_STATE_PRESENT : Winscard.SCARD_STATE_EMPTY);
        if (atr != null) {
            params.setPbAtr(atr);
            params.setPcbAtrLen(atr.length);
        }
        return Winscard.SCARD_S_SUCCESS;
    }
}
