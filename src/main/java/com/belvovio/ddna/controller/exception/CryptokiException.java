package com.belvovio.ddna.controller.exception;

/**
 * Carries a numeric Cryptoki error code; the message is looked up from that code on demand.
 */
public class CryptokiException extends Exception {
    private long _error;

    /* Class constructor */
    public CryptokiException(long error) {
        super();
        _error = error;
    }

    public long getErrorCode() {
        return _error;
    }

    /** Returns the detail message string of this throwable.
     *
     * @return String
     */
    @Override public String getMessage() {
        return ErrorMessage.getErrorMessage(_error);
    }

    @Override public String getLocalizedMessage() {
        return getMessage();
    }
}
