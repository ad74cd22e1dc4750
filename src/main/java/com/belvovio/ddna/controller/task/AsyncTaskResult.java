/*
 * Each constructor sets one field and leaves the other null. A non-null getException therefore
 * marks a failure even when a successful value is itself null.
 */
package com.belvovio.ddna.controller.task;

/**
 * Outcome of a CryptokiAsyncTask: either a value or the exception that stopped the task.
 */
public class AsyncTaskResult<T> {
    private T value;
    private Exception exception;

    public AsyncTaskResult(T value) {
        this.value = value;
    }

    public AsyncTaskResult(Exception exception) {
        this.exception = exception;
    }

    public T getValue() {
        return value;
    }

    public Exception getException() {
        return exception;
    }
}
