/*
 * Declares a listener that receives a progress byte and returns a boolean.
 */
package com.belvovio.ble;

public interface onFWUpdateCallback {
    boolean onProgress(byte progress);
}
