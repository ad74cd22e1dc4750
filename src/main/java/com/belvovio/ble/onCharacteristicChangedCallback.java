package com.belvovio.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.NonNull;

/**
 * Receives notifications pushed by the peer, as opposed to values fetched by a read.
 */
interface onCharacteristicChangedCallback {
        /**
         * Callback indicating the flow received a notification from the peer device.
         *
         * @param gatt           The {@link BluetoothGatt} instance.
         * @param characteristic The {@link BluetoothGattCharacteristic} received from the peer device.
         */
        void onCharacteristicChanged(@NonNull final BluetoothGatt gatt,
                                     @NonNull final BluetoothGattCharacteristic characteristic);
}
