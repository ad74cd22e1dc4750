/*
 * getTerminals probes a device by trying the single-slot card reader first. A
 * CharacteristicNotFoundException there means that service is absent, so the reader is closed and
 * the card device is tried; it is wrapped as IccDevice and PiccDevice terminals that share one
 * link. Any other failure ends the probe with a CardException and closes the link first. The
 * Context is kept only to open GATT connections.
 */
package com.obvario.smartcardio;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

/**
 * Opens Bluetooth smart-card readers as javax.smartcardio terminals. The reader protocol is found
 * from the GATT services of the device: the card reader service (BluetoothCardReader, one slot)
 * first, then the card device service (BluetoothCardDevice, a contact and a contactless slot).
 * BluetoothReaderV1/V3 are not tried: their service UUIDs are unknown (empty).
 */
public final class BluetoothTerminalManager {
    private final Context context;

    public BluetoothTerminalManager(Context context) {
        this.context = context;
    }

    Context getContext() {
        return context;
    }

    /**
     * Connects to device and returns its terminals, the contact slot first.
     *
     * @param key the 16-byte authentication key of the reader, or null for its default key
     */
    public List<CardTerminal> getTerminals(BluetoothDevice device, byte[] key, long timeout) throws CardException {
        BluetoothCardReader reader = new BluetoothCardReader(this, device);
        try {
            // The key is given to the card reader only, before it connects; the card device
            // fallback gets none.
            reader.setKey(key);
            reader.initialize(timeout);
            return Collections.<CardTerminal>singletonList(reader);
        } catch (CharacteristicNotFoundException e) {
            reader.close();
        } catch (BluetoothReaderException | InterruptedException | TimeoutException e) {
            reader.close();
            throw new CardException("Cannot open " + reader.getName(), e);
        }
        BluetoothCardDevice cardDevice = new BluetoothCardDevice(this, device);
        try {
            cardDevice.initialize(timeout);
            // Both terminals wrap the same cardDevice, so closing either one ends the link for
            // both.
            return Arrays.<CardTerminal>asList(new IccDevice(cardDevice), new PiccDevice(cardDevice));
        } catch (BluetoothReaderException | InterruptedException | TimeoutException e) {
            cardDevice.close();
            throw new CardException(cardDevice.getName() + " is not a supported reader", e);
        }
    }

    /** Closes the Bluetooth link of a terminal returned by getTerminals. */
    public void close(CardTerminal terminal) {
        ((BluetoothReaderBase) terminal).close();
    }
}
