/*
 * Reuses BluetoothReaderV1's whole protocol, but replaces serviceUuid, commandUuid and
 * responseUuid before initialize runs. As a result it finds its command and response
 * characteristics in a different GATT service, and it reports protocol version 3.
 */
package com.obvario.smartcardio;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

final class BluetoothReaderV3
extends BluetoothReaderV1 {
    private static final UUID V3_SERVICE_UUID = UUID.fromString("");
    private static final UUID V3_COMMAND_UUID = UUID.fromString("");
    private static final UUID V3_RESPONSE_UUID = UUID.fromString("");
    static final UUID[] V3_SUPPORTED_SERVICE_UUIDS = new UUID[]{V3_SERVICE_UUID};

    BluetoothReaderV3(BluetoothTerminalManager bluetoothTerminalManager, BluetoothDevice bluetoothDevice) {
        super(bluetoothTerminalManager, bluetoothDevice);
        this.serviceUuid = V3_SERVICE_UUID;
        this.commandUuid = V3_COMMAND_UUID;
        this.responseUuid = V3_RESPONSE_UUID;
    }

    @Override
    final int getProtocolVersion() {
        return 3;
    }
}
