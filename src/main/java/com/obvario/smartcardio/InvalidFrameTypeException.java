/*
 * Adds only a message to BluetoothReaderException, so a wrong frame type can be caught separately.
 */
package com.obvario.smartcardio;

/**
 * A link frame of an unexpected type arrived.
 */
final class InvalidFrameTypeException extends BluetoothReaderException {
    private static final long serialVersionUID = 1L;

    InvalidFrameTypeException(String message) {
        super(message);
    }
}
