package com.belvovio.ble;

import android.bluetooth.BluetoothGatt;

import androidx.annotation.NonNull;

/**
 * Characteristics may only be looked up after this reports success.
 */
interface onServicesDiscoveredCallback {

        /**
         * Callback invoked when the list of remote services, characteristics and descriptors
         * for the remote device have been updated, ie new services have been discovered.
         *
         * @param gatt   The {@link BluetoothGatt} instance.
         * @param status {@link BluetoothGatt#GATT_SUCCESS} if the remote device
         *               has been explored successfully.
         */
        void onServicesDiscovered(@NonNull final BluetoothGatt gatt, final int status);
}
