/*
 * Checked exception whose text comes from the string resource held by its ERROR constant, looked
 * up through the application context each time getMessage runs.
 */
package com.belvovio.ddna.controller.exception;

import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.R;

public class InvalidCredentialsException extends Exception {

    public enum ERROR {

        INVALID_CREDENTIALS(R.string.authentication_failed);

        private final int id;

        ERROR(int id) {
            this.id = id;
        }

        public int getValue() {
            return id;
        }
    }

    private ERROR error;

    public InvalidCredentialsException(ERROR error) {
        this.error = error;
    }

    @Override
    public String getMessage() {
        // A null error throws NullPointerException here.
        return Bit4Application.getAppContext().getString(error.getValue());
    }


}
