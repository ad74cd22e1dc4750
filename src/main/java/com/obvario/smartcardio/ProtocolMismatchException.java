/*
 * Adds only a message to BluetoothReaderException, so a failed protocol choice can be caught on
 * its own.
 */
package com.obvario.smartcardio;

/**
 * None of the preferred protocols is supported by the terminal or the card.
 */
final class ProtocolMismatchException extends BluetoothReaderException {
    private static final long serialVersionUID = 1L;

    /**
     * The text is the caller's; no protocol mask is kept with it.
     */
    ProtocolMismatchException(String message) {
        super(message);
    }
}
