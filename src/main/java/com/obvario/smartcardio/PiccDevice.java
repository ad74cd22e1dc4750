/*
 * Presents a second slot on a shared delegate, using the poll, power-down and plain transmit
 * commands instead of the slot-prefixed ones. getAtr powers down and/or polls with
 * sendCommandWithValue using the poll settings. selectProtocol only records a choice locally,
 * without sending a reader command. transceive goes through transmitSecure. Every delegate call
 * holds the delegate's monitor.
 */
package com.obvario.smartcardio;

import java.util.concurrent.TimeoutException;

final class PiccDevice extends BluetoothCardDevice {
    private final BluetoothCardDevice delegate;
    /**
     * Poll settings passed as the select, polarity and limit arguments of sendCommandWithValue;
     * only the constructor sets them.
     */
    private byte pollType;
    private byte pollRetries;
    private int pollLimit;

    PiccDevice(BluetoothCardDevice d) {
        super(d.getManager(), d.getDevice());
        delegate = d;
        // pollType -1 goes out as the byte 0xFF, and pollLimit 100 as 00 00 00 64.
        pollType = (byte) -1;
        pollRetries = 10;
        pollLimit = 100;
        slotInfo.setSupportedProtocols(2);
        slotInfo.setState(2);
        slotInfo.setDefaultClock(4000);
        slotInfo.setDataRate(10752);
        slotInfo.setMaxDataRate(129032);
    }

    @Override
    public final String getName() {
        return super.getName() + " PICC";
    }

    @Override
    final void connect(long timeout) throws BluetoothReaderException,
            InterruptedException, TimeoutException {
        synchronized (delegate) {
            delegate.connect(timeout);
        }
    }

    /**
     * Type 0 powers the card down and returns null. Type 1 powers down, waits 10 ms and falls into
     * type 2, which polls and stores a copy of the answer in transactionState. Other types return
     * null.
     */
    @Override
    final byte[] getAtr(int type, long timeout) throws BluetoothReaderException,
            InterruptedException, TimeoutException {
        transactionState.reset();

        switch (type) {
        case 0:
            // Power down the card
            synchronized (delegate) {
                delegate.powerDown(timeout);
            }
            return null;
        case 1:
            // Power down the card
            synchronized (delegate) {
                delegate.powerDown(timeout);
            }
            Thread.sleep(10);

            // Fall through
        case 2:
            byte[] atr;
            synchronized (delegate) {
                atr = delegate.sendCommandWithValue(pollType, pollRetries,
                        pollLimit, timeout);
            }
            transactionState.setAtr(atr.clone());
            transactionState.applyAtr();

            return atr;
        default:
            return null;
        }
    }

    /**
     * Same choice rule as IccDevice, preferring protocol 2, but nothing is sent to the reader, so
     * the slot moves to state 6 as soon as a match is found.
     */
    @Override
    final int selectProtocol(int preferredProtocols, long timeout)
            throws BluetoothReaderException, InterruptedException, TimeoutException {
        if ((slotInfo.getProtocols() & preferredProtocols) == 0) {
            throw new ProtocolMismatchException(
                    "Preferred protocols does not match with the terminal");
        }

        if (((preferredProtocols & 0x00000002) != 0) &&
                ((transactionState.getCardProtocols() & 0x00000002) != 0)) {
            // T=1
            transactionState.setProtocol(2);
        } else if (((preferredProtocols & 0x00000001) != 0) &&
                ((transactionState.getCardProtocols() & 0x00000001) != 0)) {
            // T=0
            transactionState.setProtocol(1);
        } else {
            throw new ProtocolMismatchException(
                    "Preferred protocols does not match with the card");
        }

        // Change the state to specific when protocol is set successfully
        slotInfo.setState(6);

        return transactionState.getSelectedProtocol();
    }

    /**
     * APDUs go out unchanged under header 0x82 via transmitSecure; an empty reply gives an empty
     * array.
     */
    @Override
    final byte[] transceive(byte[] commandApdu, int offset, int length, long timeout)
            throws BluetoothReaderException, InterruptedException, TimeoutException {
        synchronized (delegate) {
            return delegate.transmitSecure(commandApdu, offset, length, timeout);
        }
    }

    @Override
    final byte[] control(int controlCode, byte[] contents, int offset, int length, long timeout)
            throws BluetoothReaderException, InterruptedException, TimeoutException {
        synchronized (delegate) {
            return delegate.control(controlCode, contents, offset, length, timeout);
        }
    }

    /**
     * Locks this wrapper first and then the delegate.
     */
    @Override
    final synchronized void disconnect() {
        synchronized (delegate) {
            delegate.disconnect();
        }
    }

    @Override
    final int getState() {
        return delegate.getState();
    }
}
