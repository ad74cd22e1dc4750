package com.obvario.smartcardio;

/**
 *
 * The exception that carries an error code.
 */
final class ReaderError extends BluetoothReaderException {

    private static final long serialVersionUID = -2923639302029276733L;

    /**
     * The message carries only the numeric code, formatted as "Error n".
     */
    ReaderError(int errorCode) {
        super("Error " + errorCode);
    }

}
