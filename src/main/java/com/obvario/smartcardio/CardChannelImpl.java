/*
 * Sends APDUs over one logical channel of a BluetoothCard. Both transmit forms turn their input
 * into a byte array and call exchange. exchange checks that the card and the channel are open and
 * that the caller holds exclusive access, writes the channel number into the class byte and sends
 * the bytes through the card's reader. Reader failures go to the card's handleException and are
 * then rethrown as CardException.
 */
package com.obvario.smartcardio;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * A logical channel of a BluetoothCard (0 is the basic channel). APDUs go to the reader as they
 * are, with the channel number put into the class byte.
 */
final class CardChannelImpl extends CardChannel {
    private final BluetoothCard card;
    private final int channel;
    /**
     * Set only after the close exchange has returned, so a failed close leaves the channel usable;
     * volatile so other threads see it at once.
     */
    private volatile boolean closed;

    CardChannelImpl(BluetoothCard card, int channel) {
        this.card = card;
        this.channel = channel;
    }

    @Override
    public Card getCard() {
        return card;
    }

    @Override
    public int getChannelNumber() {
        checkOpen();
        return channel;
    }

    @Override
    public ResponseAPDU transmit(CommandAPDU command) throws CardException {
        return new ResponseAPDU(exchange(command.getBytes()));
    }

    @Override
    public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
        byte[] apdu = new byte[command.remaining()];
        // The command buffer's position moves past everything it had left, even if the exchange
        // then fails.
        command.get(apdu);
        byte[] reply = exchange(apdu);
        // The card has already processed the command here; an oversized reply is dropped and the
        // response buffer's position stays where it was.
        if (reply.length > response.remaining()) throw new CardException("Response buffer is too small for " + reply.length + " bytes");
        response.put(reply);
        return reply.length;
    }

    @Override
    public void close() throws CardException {
        // Checked before the closed flag, so closing channel 0 always throws, even on a second
        // call.
        if (channel == 0) throw new IllegalStateException("Cannot close the basic channel");
        if (closed) return;
        // MANAGE CHANNEL close
        exchange(new byte[] { 0x00, 0x70, (byte) 0x80, (byte) channel });
        closed = true;
    }

    private byte[] exchange(byte[] apdu) throws CardException {
        checkOpen();
        card.checkExclusiveAccess();
        // A short array is refused only after the open and access checks, and as
        // IllegalArgumentException, not CardException.
        if (apdu.length < 4) throw new IllegalArgumentException("An APDU has at least 4 bytes");
        // Channel 0 leaves the class byte as sent. Channels 1 to 3 clear bit 0x40 and the low two
        // bits and put the number there (class 0x00 on channel 2 becomes 0x02). Channels 4 and up
        // clear 0x40 and the low nibble, then set 0x40 plus channel − 4 (channel 5 gives 0x41).
        if (channel > 0 && channel < 4) {
            // This writes into the array passed in; both callers pass an array of their own.
            apdu[0] = (byte) ((apdu[0] & 0xBC) | channel);
        } else if (channel >= 4) {
            apdu[0] = (byte) ((apdu[0] & 0xB0) | 0x40 | (channel - 4));
        }
        try {
            return card.getReader().transmit(apdu, 0, apdu.length);
        } catch (BluetoothReaderException | InterruptedException | TimeoutException e) {
            card.handleException(e);
            throw new CardException("transmit() failed", e);
        }
    }

    private void checkOpen() {
        // The card is checked first, so a closed card reports its own state before the channel's.
        card.checkOpen();
        if (closed) throw new IllegalStateException("Logical channel has been closed");
    }
}
