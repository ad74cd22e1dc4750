/*
 * Checked exception for battery-level conditions; each constructor only forwards its message and
 * cause to Exception.
 */
package com.belvovio.android.scardlibrary.exception;

/**
 * BatteryLevelException - Eccezione relativa al livello della batteria
 */
public class BatteryLevelException extends Exception {

    public BatteryLevelException() {
        super();
    }

    public BatteryLevelException(String message) {
        super(message);
    }

    public BatteryLevelException(String message, Throwable cause) {
        super(message, cause);
    }

    public BatteryLevelException(Throwable cause) {
        super(cause);
    }

}
