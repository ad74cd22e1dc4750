/*
 * Package-private subtype of BluetoothReaderException, so code that catches that type catches this
 * one too.
 */
package com.obvario.smartcardio;

/**
 * The ATR cannot be parsed.
 */
final class AtrException extends BluetoothReaderException {
    private static final long serialVersionUID = 1L;

    AtrException(String message) {
        super(message);
    }
}
