/*
 * Adds only a message to BluetoothReaderException, so a malformed reply can be caught on its own.
 */
package com.obvario.smartcardio;

/**
 * A reply is too short or its length or checksum is wrong.
 */
final class ResponseFormatException extends BluetoothReaderException {
    private static final long serialVersionUID = 1L;

    ResponseFormatException(String message) {
        super(message);
    }
}
