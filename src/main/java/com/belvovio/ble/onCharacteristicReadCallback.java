package com.belvovio.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.NonNull;

/**
 * Completion of a characteristic read; callers must check status before trusting the
 * characteristic value.
 */
interface onCharacteristicReadCallback {
        /**
         * Callback indicating characteristic send to read operation has completed.
         *
         * @param gatt           The {@link BluetoothGatt} instance.
         * @param characteristic The {@link BluetoothGattCharacteristic} used to complete read operation
         * @param status         The status of the read operation, {@link BluetoothGatt#GATT_SUCCESS} in
         *                       case of success
         */
        void onCharacteristicRead(@NonNull final BluetoothGatt gatt,
                                  @NonNull final BluetoothGattCharacteristic characteristic,
                                  final int status);

}
