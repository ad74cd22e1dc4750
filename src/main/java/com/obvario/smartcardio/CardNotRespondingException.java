/*
 * Adds nothing but a message to BluetoothReaderException, so a silent card can be caught apart
 * from other reader failures.
 */
package com.obvario.smartcardio;

/**
 * The card gave no answer to a reset.
 */
final class CardNotRespondingException extends BluetoothReaderException {
    private static final long serialVersionUID = 1L;

    CardNotRespondingException(String message) {
        super(message);
    }
}
