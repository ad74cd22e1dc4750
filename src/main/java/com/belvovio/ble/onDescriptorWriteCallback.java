package com.belvovio.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import androidx.annotation.NonNull;

/**
 * Result of a descriptor write, such as enabling notifications; check status before relying on the
 * new value.
 */
interface onDescriptorWriteCallback {

        /**
         * Callback indicating descriptor write operation has completed.
         *
         * @param gatt       The {@link BluetoothGatt} instance.
         * @param descriptor The {@link BluetoothGattDescriptor} which value has been written.
         * @param status     The status of the descriptor operation. {@link BluetoothGatt#GATT_SUCCESS} in
         *                   case of success.
         */
        void onDescriptorWrite(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattDescriptor descriptor, int status);


}
