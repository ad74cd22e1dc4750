/*
 * Adapts a Bluetooth reader to the javax.smartcardio Card API. The constructor maps a protocol
 * string to a mask, then powers the card and negotiates a protocol unless direct mode was asked
 * for. A volatile state (OK, REMOVED, DISCONNECTED) and an exclusive-owner thread are shared by
 * every operation: commands first check that the card is open and not held exclusively by another
 * thread, then forward to the reader. Reader failures pass through handleException, which marks
 * the card removed on CardRemovedException, before being wrapped in a CardException.
 */
package com.obvario.smartcardio;

import java.util.Objects;
import java.util.concurrent.TimeoutException;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;

import com.dranotor.reader2.util.Hex;

/**
 * A Bluetooth card.
 */
final class BluetoothCard extends Card {

    /*
     * Card state.
     */
    enum CardState {
        /*
         * Connection is established.
         */
        OK,
        /*
         * Card has been removed.
         */
        REMOVED,
        /*
         * disconnect() has been called.
         */
        DISCONNECTED
    }

    /**
     * The Bluetooth reader.
     */
    private final BluetoothReaderBase reader;

    /**
     * The protocol (0 = direct, 1 = T=0, 2 = T=1).
     */
    final int protocol;

    /**
     * The ATR.
     */
    private final ATR atr;

    /**
     * The basic channel.
     */
    private final CardChannelImpl basicChannel;

    /**
     * The card state.
     */
    private volatile CardState state;

    /**
     * The exclusive Thread.
     */
    private volatile Thread exclusiveThread;

    /**
     * Creates a BluetoothCard object.
     * 
     * @param reader   a Bluetooth reader
     * @param protocol a protocol string
     * @throws BluetoothReaderException     error communicating with the reader
     * @throws InterruptedException the current Thread has been interrupted
     * @throws TimeoutException     the response from the reader timed out
     */
    BluetoothCard(BluetoothReaderBase reader, String protocol) throws BluetoothReaderException, InterruptedException, TimeoutException {
        // "*" must match exactly, but the named protocols ignore case, so "t=1" gives mask 2; any
        // other string, such as "T=CL", is rejected.
        final int protocolNumber;

        // Protocol mask: 1 = T=0, 2 = T=1, 3 = any, 0 = direct
        if (protocol.equals("*")) {
            protocolNumber = 3;

        } else if (protocol.equalsIgnoreCase("T=0")) {
            protocolNumber = 1;

        } else if (protocol.equalsIgnoreCase("T=1")) {
            protocolNumber = 2;

        } else if (protocol.equalsIgnoreCase("direct")) {
            protocolNumber = 0;

        } else {
            throw new IllegalArgumentException("Unsupported protocol " + protocol);
        }

        this.reader = reader;

        // Direct mode never powers the card, so the ATR is empty and isAvailable skips the
        // slot-status poll.
        if (protocolNumber == 0) {
            this.atr = new ATR(new byte[0]);
            this.protocol = 0;

        } else {
            // The stored protocol is the value selectProtocol returns, not the requested mask, so
            // a "*" request (mask 3) ends up as whatever the reader negotiated.
            byte[] atr;

            // Power on the card
            atr = reader.powerCard(1);
            this.atr = new ATR(atr);

            // Select protocol
            this.protocol = reader.selectProtocol(protocolNumber);
        }

        // Create the basic channel
        this.basicChannel = new CardChannelImpl(this, 0);

        // The card is connected
        state = CardState.OK;
    }

    @Override
    public final ATR getATR() {
        return atr;
    }

    @Override
    public final String getProtocol() {
        switch (protocol) {
            case 0:
                return "direct";
            case 1:
                return "T=0";
            case 2:
                return "T=1";
            // Reached if the reader reported a value outside 0 to 2.
            default:
                return "Unknown protocol " + protocol;
        }
    }

    @Override
    public final CardChannel getBasicChannel() {
        // Only the open state is checked here; obtaining the basic channel is allowed even while
        // another thread holds exclusive access.
        checkOpen();
        return basicChannel;
    }

    /**
     * The "open logical channel" command APDU.
     */
    private static byte[] openChannelCommand = { (byte) 0x00, (byte) 0x70, (byte) 0x00, (byte) 0x00, (byte) 0x01 };

    @Override
    public final CardChannel openLogicalChannel() throws CardException {
        checkOpen();
        checkExclusiveAccess();

        try {
            // Send the open channel command
            byte[] cardResponse = reader.transmit(openChannelCommand, 0, openChannelCommand.length);
            // The status word is the last two bytes, big-endian; for a response 01 90 00, sw is
            // 0x9000 and the new channel is 1. Responses shorter than two bytes get -1 so they
            // fail the check below.
            int sw = cardResponse.length < 2 ? -1
                    : (cardResponse[cardResponse.length - 2] & 0xFF) << 8 | (cardResponse[cardResponse.length - 1] & 0xFF);
            if (cardResponse.length != 3 || sw != 0x9000) {
                throw new CardException("openLogicalChannel() failed, card response: " + Hex.encodeToString(cardResponse));
            }

            int channelNumber = cardResponse[0];
            return new CardChannelImpl(this, channelNumber);

        } catch (BluetoothReaderException | InterruptedException | TimeoutException e) {
            // Recording a removal before wrapping makes later checkOpen calls fail with "Card has
            // been removed".
            handleException(e);
            throw new CardException("openLogicalChannel() failed", e);
        }
    }

    @Override
    public final synchronized void beginExclusive() throws CardException {
        checkOpen();

        // A second call fails even from the thread that already holds access; synchronization
        // keeps two threads from both seeing null and claiming ownership.
        if (exclusiveThread != null) {
            throw new CardException("Exclusive access has already been assigned to Thread " + exclusiveThread.getName());
        }
        exclusiveThread = Thread.currentThread();
    }

    @Override
    public final synchronized void endExclusive() throws CardException {
        checkOpen();

        // A non-owner gets IllegalStateException here, unlike the CardException other
        // exclusive-access checks throw.
        if (exclusiveThread != Thread.currentThread()) {
            throw new IllegalStateException("Exclusive access not assigned to current Thread");
        }
        exclusiveThread = null;
    }

    @Override
    public final byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
        checkOpen();
        checkExclusiveAccess();

        Objects.requireNonNull(command);
        try {
            return reader.control(controlCode, command, 0, command.length);

        } catch (BluetoothReaderException | InterruptedException | TimeoutException e) {
            handleException(e);
            throw new CardException("transmitControlCommand() failed", e);
        }
    }

    @Override
    public final void disconnect(boolean reset) throws CardException {
        // Calls on a card that is already disconnected or removed return silently, so disconnect
        // can be repeated.
        if (state != CardState.OK) {
            return;
        }

        checkExclusiveAccess();

        if (reset) {
            try {
                // Reset the card
                reader.powerCard(1);

            } catch (BluetoothReaderException | InterruptedException | TimeoutException e) {
                throw new CardException("disconnect() failed", e);

            } finally {
                // Set in finally so the card counts as disconnected, with exclusive access
                // released, even when the reset fails.
                state = CardState.DISCONNECTED;
                exclusiveThread = null;
            }

        } else {
            state = CardState.DISCONNECTED;
            exclusiveThread = null;
        }
    }

    @Override
    public final String toString() {
        return "Bluetooth card in " + reader.getName() + ", protocol " + getProtocol() + ", state " + state;
    }

    final BluetoothReaderBase getReader() {
        return reader;
    }

    final void checkOpen() {
        // A single read of the volatile field keeps both comparisons on the same value.
        CardState state = this.state;
        if (state == CardState.DISCONNECTED) {
            throw new IllegalStateException("Card has been disconnected");

        } else if (state == CardState.REMOVED) {
            throw new IllegalStateException("Card has been removed");
        }
    }

    final boolean isAvailable() {
        if (state != CardState.OK) {
            return false;
        }

        if (protocol != 0) {
            // Status 6 means the card is still present and powered
            int slotStatus = reader.cardStatus.getStatus();
            // A removal found here is permanent: no code in this class sets the state back to OK.
            if (slotStatus != 6) {
                state = CardState.REMOVED;
                return false;
            }
        }

        return true;
    }

    final void handleException(Exception exception) {
        // Only removal changes the state; timeouts, interrupts and other reader errors leave the
        // card OK for further use.
        if (exception instanceof CardRemovedException) {
            state = CardState.REMOVED;
        }
    }

    final void checkExclusiveAccess() throws CardException {
        Thread exclusiveThread = this.exclusiveThread;
        // With no exclusive owner, any thread may proceed.
        if (exclusiveThread == null) {
            return;

        } else if (exclusiveThread != Thread.currentThread()) {
            throw new CardException("Exclusive access established by another Thread");
        }
    }
}
