package com.obvario.smartcardio;

/**
 * The checked error of the Bluetooth readers; each kind of failure is a subclass.
 */
class ReaderException2 extends Exception {
    private static final long serialVersionUID = 1L;

    ReaderException2(String message) {
        super(message);
    }
}
