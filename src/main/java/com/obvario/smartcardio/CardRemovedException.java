/*
 * Adds only a message to BluetoothReaderException, so a removal can be caught on its own.
 */
package com.obvario.smartcardio;

/**
 * The card was removed from the reader.
 */
final class CardRemovedException extends BluetoothReaderException {
    private static final long serialVersionUID = 1L;

    CardRemovedException(String message) {
        super(message);
    }
}
