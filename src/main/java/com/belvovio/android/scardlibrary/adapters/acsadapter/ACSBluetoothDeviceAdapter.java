/*
 * Presents a Bluetooth card reader through PC/SC-style calls built on javax.smartcardio. connect
 * opens the reader's terminals once with the stored key, connects the first terminal that accepts
 * a card, and records the ATR and protocol. transmit and getStatus then use that card, and
 * disconnect releases both card and terminals so the next connect starts over. Every method
 * returns a Winscard code instead of throwing.
 */
package com.belvovio.android.scardlibrary.adapters.acsadapter;

import android.content.Context;

import com.belvovio.android.scardlibrary.Configuration;
import com.belvovio.android.scardlibrary.Winscard;
import com.belvovio.android.scardlibrary.adapter.BluetoothDeviceAdapter;
import com.belvovio.android.scardlibrary.exception.DeviceNotFoundException;
import com.belvovio.android.scardlibrary.manager.BluetoothDeviceManager;
import com.belvovio.android.scardlibrary.parameters.SCardConnectParams;
import com.belvovio.android.scardlibrary.parameters.SCardDisconnectParams;
import com.belvovio.android.scardlibrary.parameters.SCardStatusParams;
import com.belvovio.android.scardlibrary.parameters.SCardTransmitParams;
import com.belvovio.ble.Logger;
import com.dranotor.reader2.util.Hex;
import com.obvario.smartcardio.BluetoothTerminalManager;

import java.nio.ByteBuffer;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

/**
 * The miniLector Blue (ACS) Bluetooth reader as a PC/SC reader, through com.obvario.smartcardio.
 * The registered master key, when there is one, is the reader's 16-byte key in hex.
 */
public class ACSBluetoothDeviceAdapter extends BluetoothDeviceAdapter {
    private static final String TAG = ACSBluetoothDeviceAdapter.class.getSimpleName();
    private BluetoothTerminalManager manager;
    /**
     * Non-null once the Bluetooth link is set up, and reused by later connects until disconnect
     * clears it.
     */
    private List<CardTerminal> terminals;
    /**
     * The connected card; transmit and getStatus read null as no card.
     */
    private Card card;

    public ACSBluetoothDeviceAdapter(Context context, String readerName) throws DeviceNotFoundException {
        super(context, readerName);
    }

    @Override
    public void activate() {
        // Adds an entry to Configuration's device list that ties the given name strings to this
        // adapter class.
        Configuration.addDevices(new Configuration.DeviceInfo("BIT4IDBT-S1-", null, "miniLector Blue - ",
                ACSBluetoothDeviceAdapter.class));
    }

    @Override
    public long connect(SCardConnectParams params) {
        // With no device or Bluetooth switched off there is no reader to talk to.
        if (mDevice == null || !BluetoothDeviceManager.getInstance().isBleEnabled(getContext())) {
            return Winscard.SCARD_E_READER_UNAVAILABLE;
        }
        long protocols = params.getDwPreferredProtocols() & (Winscard.SCARD_PROTOCOL_T0 | Winscard.SCARD_PROTOCOL_T1);
        // Only the T=0 and T=1 bits count: 1 gives T=0, 2 gives T=1, and 3 or 0 give "*", which
        // lets the card choose.
        String protocol = protocols == Winscard.SCARD_PROTOCOL_T0 ? "T=0" : protocols == Winscard.SCARD_PROTOCOL_T1 ? "T=1" : "*";
        try {
            if (terminals == null) {
                String key = Configuration.getMasterKey(getReaderName());
                manager = new BluetoothTerminalManager(getContext());
                // The stored key is hex that may contain spaces; a missing or empty key means
                // connecting without a key.
                terminals = manager.getTerminals(mDevice, key == null || key.isEmpty() ? null : Hex.decode(key.replace(" ", "")),
                        MAX_TIMEOUT_MS);
            }
            setConnectionStatus(true);
            CardException failure = null;
            // The first terminal that accepts the connection wins, and the latest failure before
            // it is kept.
            for (CardTerminal terminal : terminals) {
                try {
                    card = terminal.connect(protocol);
                    break;
                } catch (CardException e) {
                    failure = e;
                }
            }
            // When no terminal connects, the last failure is rethrown into the catch below.
            if (card == null) throw failure;
            setAtr(card.getATR().getBytes());
            // Any protocol other than T=0, including one the card chose under "*", is reported as
            // T=1.
            params.setPdwActiveProtocol("T=0".equals(card.getProtocol()) ? Winscard.SCARD_PROTOCOL_T0 : Winscard.SCARD_PROTOCOL_T1);
            return Winscard.SCARD_S_SUCCESS;
        } catch (CardException e) {
            Logger.error(TAG, e);
            // Releases the terminals and resets the connection status, so a retry rebuilds
            // everything.
            disconnect(null);
            return Winscard.SCARD_E_NOT_READY;
        }
    }

    @Override
    public long disconnect(SCardDisconnectParams params) {
        if (card != null) {
            try {
                // Dispositions other than SCARD_LEAVE_CARD (0) reset the card
                card.disconnect(params != null && params.getDwDisposition() != 0);
            } catch (CardException | IllegalStateException e) {
                Logger.error(TAG, e);
            }
        }
        if (terminals != null) {
            // Terminals are closed even when the card disconnect failed; clearing the fields makes
            // the next connect reopen them and read the key again.
            for (CardTerminal terminal : terminals) manager.close(terminal);
        }
        card = null;
        terminals = null;
        setConnectionStatus(false);
        return Winscard.SCARD_S_SUCCESS;
    }

    @Override
    public long transmit(SCardTransmitParams params) {
        if (card == null) return Winscard.SCARD_E_READER_UNAVAILABLE;
        try {
            // Sends only the first cbSendLength bytes; the response is written at the start of the
            // receive buffer and its byte count is reported back.
            int length = card.getBasicChannel().transmit(
                    ByteBuffer.wrap(params.getSendBuffer(), 0, (int) params.getCbSendLength()),
                    ByteBuffer.wrap(params.getRecvBuffer()));
            params.setCbRecvLength(length);
            return Winscard.SCARD_S_SUCCESS;
        } catch (CardException | IllegalStateException e) {
            Logger.error(TAG, e);
            return Winscard.SCARD_E_COMM_DATA_LOST;
        }
    }

    @Override
    public long getStatus(SCardStatusParams params) {
        params.setSzReaderName(getReaderName());
        // The name and its length are filled even without a card; a null name gives length 0.
        params.setPcchReaderLen(getReaderName() == null ? 0 : getReaderName().length());
        if (card == null) {
            // Having no card still counts as a successful status call, reported with the empty
            // state.
            params.setPdwState(Winscard.SCARD_STATE_EMPTY);
            return Winscard.SCARD_S_SUCCESS;
        }
        byte[] atr = card.getATR().getBytes();
        params.setPdwState(Winscard.SCARD_STATE_PRESENT);
        params.setPdwProtocol("T=0".equals(card.getProtocol()) ? Winscard.SCARD_PROTOCOL_T0 : Winscard.SCARD_PROTOCOL_T1);
        params.setPbAtr(atr);
        params.setPcbAtrLen(atr.length);
        return Winscard.SCARD_S_SUCCESS;
    }
}
