package com.belvovio.ddna.controller.exception;

/**
 * Checked exception that carries only a message and an optional cause.
 */
public class ParameterException extends Exception {
    /**
     * Fixed so serialized forms stay compatible if fields change.
     */
    private static final long serialVersionUID = 976364958815642808L;

    /**
     * Instantiates a new parameter exception.
     *
     * @param string the string
     */
    public ParameterException(String string) {
        super(string);
    }

    /**
     * Instantiates a new parameter exception.
     *
     * @param string the string
     * @param cause  the cause
     */
    public ParameterException(String string, Throwable cause) {
        super(string, cause);
    }
}
