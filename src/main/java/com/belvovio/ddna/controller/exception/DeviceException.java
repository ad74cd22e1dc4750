/*
 * Signals a Bluetooth device failure as one of a fixed set of ERROR kinds, each tied to a string
 * resource. getMessage turns the kind into user-facing text through the application context each
 * time it is called, not at construction.
 */
package com.belvovio.ddna.controller.exception;

import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.R;

public class DeviceException extends Exception {

    private ERROR error;

    public DeviceException(ERROR error) {
        super();
        this.error = error;
    }

    @Override
    public String getMessage() {
        return Bit4Application.getAppContext().getString(error.getValue());
    }

    /**
     * Each constant holds the string resource id that getMessage looks up.
     */
    public enum ERROR {
        DEVICE_NOT_FOUND(R.string.device_not_found),
        DEVICE_NOT_PAIRED(R.string.device_not_paired),
        CONNECTION_FAILED(R.string.connection_failed),
        DISCONNECTION_FAILED(R.string.disconnection_failed),
        DEVICE_CONFIGURATION_FAILED(R.string.device_configuration_failed),
        DEVICE_READ_CONFIGURATION_FAILED(R.string.device_read_configuration_failed),
        COMMAND_FAILED(R.string.device_command_failed),
        DEVICE_READ_INFO_FAILED(R.string.device_read_info_failed);

        private final int id;

        ERROR(int id) {
            this.id = id;
        }

        public int getValue() {
            return id;
        }
    }
}
