/*
 * Adds only a message to BluetoothReaderException, so a sequence mismatch can be caught on its
 * own.
 */
package com.obvario.smartcardio;

/**
 * A reply carried another sequence number than the command.
 */
final class InvalidSequenceException extends BluetoothReaderException {
    private static final long serialVersionUID = 1L;

    InvalidSequenceException(String message) {
        super(message);
    }
}
