/*
 * Package-private checked exception; getTerminals and connect pass it to callers only as the cause
 * of a CardException.
 */
package com.obvario.smartcardio;

/**
 * The checked error of the Bluetooth readers; each kind of failure is a subclass.
 */
class BluetoothReaderException extends Exception {
    private static final long serialVersionUID = 1L;

    BluetoothReaderException(String message) {
        super(message);
    }
}
