/*
 * Builds every reader UUID from a 16-bit id, so the constants differ only in that id.
 */
package com.dranotor.reader2.bluetooth;

import java.util.UUID;

/**
 * GATT layout of the reader: service 0xADAD (advertised with 0x180A) holding one write
 * characteristic, a configuration characteristic and six notify characteristics.
 */
public class BluetoothGattAttributes {
    private static UUID uuid16(int id) {
        // Puts the id, as four lower-case hex digits, into the Bluetooth base UUID: 0xAD01 gives
        // 0000ad01-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    public static final UUID Service_UUID = uuid16(0xADAD);
    public static final UUID WRITE_UUID = uuid16(0xAD01);
    public static final UUID ConfigCharacteristic_UUID = uuid16(0xAD02);
    public static final UUID NOTIFY1_UUID = uuid16(0xAD11);
    public static final UUID NOTIFY2_UUID = uuid16(0xAD12);
    public static final UUID NOTIFY3_UUID = uuid16(0xAD13);
    public static final UUID NOTIFY4_UUID = uuid16(0xAD14);
    public static final UUID NOTIFY5_UUID = uuid16(0xAD15);
    public static final UUID NOTIFY6_UUID = uuid16(0xAD16);
    /**
     * Ordered NOTIFY1 to NOTIFY6, so all six can be handled in one loop.
     */
    public static final UUID[] NotifyCharacteristics_UUID = {NOTIFY1_UUID, NOTIFY2_UUID, NOTIFY3_UUID,
            NOTIFY4_UUID, NOTIFY5_UUID, NOTIFY6_UUID};
    /** Client characteristic configuration descriptor. */
    public static final UUID Config_UUID = uuid16(0x2902);
}
