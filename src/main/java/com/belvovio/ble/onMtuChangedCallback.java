package com.belvovio.ble;

import android.bluetooth.BluetoothGatt;

import androidx.annotation.NonNull;

/**
 * tx and rx are the new transmit and receive sizes for this connection.
 */
interface onMtuChangedCallback {
        /**
         * Callback indicating the MTU for a given device connection has changed.
         *
         * @param gatt           The {@link BluetoothGatt} instance.
         */
        void onMtuChanged(@NonNull final BluetoothGatt gatt,
                          final int tx, final int rx);
}
