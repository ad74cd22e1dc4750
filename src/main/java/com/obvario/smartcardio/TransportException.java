/*
 * Reader exception carrying only a message; sendFrame throws it when response decryption fails.
 */
package com.obvario.smartcardio;

final class TransportException extends BluetoothReaderException {
    private static final long serialVersionUID = -7585147554770362537L;

    TransportException(final String s) {
        super(s);
    }
}
