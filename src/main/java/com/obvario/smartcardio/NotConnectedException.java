/*
 * Adds only a message to BluetoothReaderException, so a missing link can be caught separately.
 */
package com.obvario.smartcardio;

/**
 * The Bluetooth link to the reader is not up.
 */
final class NotConnectedException extends BluetoothReaderException {
    private static final long serialVersionUID = 1L;

    NotConnectedException(String message) {
        super(message);
    }
}
