package com.belvovio.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.NonNull;

/**
 * Completion of a characteristic write; a non-success status means the peer did not accept the
 * value.
 */
interface onCharacteristicWriteCallback {

        /**
         * Callback indicating write operation to characteristic has completed.
         *
         * @param gatt           The {@link BluetoothGatt} instance.
         * @param characteristic The {@link BluetoothGattCharacteristic} affected by the operation.
         * @param status         The status of the write operation. {@link BluetoothGatt#GATT_SUCCESS} in
         *                       case of success.
         */
        void  onCharacteristicWrite(@NonNull final BluetoothGatt gatt,
                                    @NonNull final BluetoothGattCharacteristic characteristic,
                                    final int status);
}
