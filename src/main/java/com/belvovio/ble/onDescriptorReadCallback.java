package com.belvovio.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import androidx.annotation.NonNull;

/**
 * Result of a descriptor read; the descriptor value is meaningful only when status reports
 * success.
 */
interface onDescriptorReadCallback {
        /**
         * Callback reporting the result of a descriptor read operation.
         *
         * @param gatt       The {@link BluetoothGatt} instance.
         * @param descriptor The {@link BluetoothGattDescriptor} which value has been read.
         * @param status     The status of the operation, {@link BluetoothGatt#GATT_SUCCESS} in case
         *                   of success.
         */
        void onDescriptorRead(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattDescriptor descriptor, final int status);

}
