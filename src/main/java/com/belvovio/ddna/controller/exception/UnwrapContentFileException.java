/*
 * Checked exception carrying only a long error code, read back through getErrorCode; no message.
 */
package com.belvovio.ddna.controller.exception;

public class UnwrapContentFileException extends Exception {

    private long errorCode;

    public long getErrorCode() {
        return errorCode;
    }

    public UnwrapContentFileException(long errCode){
        this.errorCode = errCode;
    }
}
