/*
 * Declares a listener with a single no-argument onFindMe call.
 */
package com.belvovio.ble;

/**
 * FindMe
 */

public interface onFindMeCallback {
    void onFindMe();
}
