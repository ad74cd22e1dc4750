package com.obvario.smartcardio;

/**
 * Reader error raised as its own subtype of ReaderException2.
 */
final class ReaderFailureException extends ReaderException2 {

    private static final long serialVersionUID = 2278488515858755377L;

    ReaderFailureException(String message) {
        super(message);
    }
}
