/*
 * Pairs a one-byte ID with a key and converts between that pair and bytes laid out as the ID
 * followed by the key.
 */
package com.belvovio.ble;

import com.dranotor.reader2.util.Hex;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class pairingData_t {
    public byte[] key;
    public byte pairingID;


    public byte[] toByteArray() {
        ByteBuffer buffer = ByteBuffer.allocate(1 + key.length);
        buffer.put(this.pairingID);

        buffer.put(key);


        return buffer.array();
    }

    @Override
    public String toString() {
        return String.format("ID=%d, key=%s", pairingID, Hex.encodeToString(key));
    }

    /**
     * Inverse of toByteArray. An empty array throws, while a single byte yields an empty key.
     */
    public pairingData_t(byte[] value) {
        pairingID = value[0];
        key = Arrays.copyOfRange(value, 1, value.length);
    }

    public pairingData_t(byte pairingID, byte[] key) {
        this.pairingID = pairingID;
        this.key = key;
    }
}
