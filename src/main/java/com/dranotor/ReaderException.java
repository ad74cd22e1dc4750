/*
 * Checked exception for reader failures, built from a message, a message with a cause, or a cause
 * alone.
 */
package com.dranotor;

public class ReaderException extends Exception
{
    public ReaderException(String message) {
        super(message);
    }

    public ReaderException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReaderException(Throwable cause) {
        super(cause);
    }
}
