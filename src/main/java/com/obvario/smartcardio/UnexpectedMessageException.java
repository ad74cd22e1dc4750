/*
 * Adds only a message to BluetoothReaderException, so a reply of the wrong type can be caught
 * separately.
 */
package com.obvario.smartcardio;

/**
 * A reply of another message type than the one expected arrived.
 */
final class UnexpectedMessageException extends BluetoothReaderException {
    private static final long serialVersionUID = 1L;

    UnexpectedMessageException(String message) {
        super(message);
    }
}
