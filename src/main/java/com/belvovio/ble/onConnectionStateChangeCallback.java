package com.belvovio.ble;

import android.bluetooth.BluetoothGatt;

import androidx.annotation.NonNull;

/**
 * Reports connect and disconnect; status tells whether the change itself succeeded.
 */
public interface onConnectionStateChangeCallback {
        /**
         * Callback indicating when GATT client has connected/disconnected to/from a remote GATT server.
         *
         * @param gatt     GATT client
         * @param status   status of state change
         * @param newState state of connection
         */
        void onConnectionStateChange(@NonNull final BluetoothGatt gatt, final int status, int newState);

}
