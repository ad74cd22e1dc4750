/*
 * Checked exception carrying the message of a failed USB reader command or transfer.
 */
package com.obvario.smartcard;

/** A failure of a USB smart-card reader operation. */
public class ReaderException extends Exception {
    public ReaderException(String message) {
        super(message);
    }
}
