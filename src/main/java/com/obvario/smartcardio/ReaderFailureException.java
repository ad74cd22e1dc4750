package com.obvario.smartcardio;

/**
 * Reader error raised as its own subtype of BluetoothReaderException.
 */
final class ReaderFailureException extends BluetoothReaderException {

    private static final long serialVersionUID = 2278488515858755377L;

    ReaderFailureException(String message) {
        super(message);
    }
}
