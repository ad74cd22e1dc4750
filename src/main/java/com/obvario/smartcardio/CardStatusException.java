/*
 * Keeps the reader's numeric code only inside the message text; no field holds it for callers.
 */
package com.obvario.smartcardio;

/**
 * The reader reported a card or slot error code.
 */
final class CardStatusException extends BluetoothReaderException {
    private static final long serialVersionUID = 1L;

    CardStatusException(int status) {
        super("Card status error " + status);
    }
}
