// Stands in for an ACS Bluetooth smart-card reader (the BIT4IDBT-S1- readers that ACSBluetoothDeviceAdapter drives
// through com.obvario.smartcardio.BluetoothCardReader) under Robolectric: a bonded device serving the reader's GATT
// services (device information with its firmware revision, battery level, and the vendor service: write 8003,
// response 8002, status 8004). Frames are type, length (little-endian, payload + 1), payload, XOR checksum. It
// authenticates the app with mutual AES-128 under the default key (FF x 16, frames 0x70 and 0x71), then answers the
// commands wrapped in 0x72 under the session key: enable notification (card absent or present), ping, power on (the
// card's ATR) and APDUs (the card's answers); other commands, and APDUs without a card, get an error frame.
package com.belvovio.android.scardlibrary.adapters.acsadapter;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.belvovio.ble.GattPeer;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;
import java.util.function.UnaryOperator;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SimulatedACSReader extends GattPeer {
    private final BluetoothGattCharacteristic response = characteristic(uuid("8002"), true);
    private final byte[] key = new byte[16], randB = new byte[16];
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();
    private byte[] sessionKey;
    /** The card in the reader: its ATR and its answer to each APDU; none while null. */
    public byte[] atr;
    public UnaryOperator<byte[]> card;

    /** A reader of that name and address, bonded with the phone. */
    public SimulatedACSReader(String name, String address) {
        Arrays.fill(key, (byte) 0xFF);
        BluetoothGattService info = new BluetoothGattService(uuid("180A"), 0), battery = new BluetoothGattService(uuid("180F"), 0),
                vendor = new BluetoothGattService(uuid("8001"), 0);
        BluetoothGattCharacteristic firmware = characteristic(uuid("2A26"), false);
        // Always 1.05 here, whatever firmware a real reader reports.
        firmware.setValue("1.05");
        info.addCharacteristic(firmware);
        battery.addCharacteristic(characteristic(uuid("2A19"), true));
        vendor.addCharacteristic(response);
        vendor.addCharacteristic(characteristic(uuid("8003"), false));
        // Nothing is ever written to the status characteristic, so changes to atr or card are seen
        // only through the 0x65 answer. A real reader announces card insertion and removal itself.
        vendor.addCharacteristic(characteristic(uuid("8004"), true));
        bond(address, name, info, battery, vendor);
    }

    private static UUID uuid(String id) {
        return UUID.fromString("AE44" + id + "-6E87-DF33-ADB8-51DFD29BE725");
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return c.doFinal(data);
    }

    private static byte[] frame(int type, byte[] payload) {
        byte[] f = Arrays.copyOf(new byte[]{(byte) type, (byte) (payload.length + 1), (byte) ((payload.length + 1) >> 8)}, payload.length + 4);
        System.arraycopy(payload, 0, f, 3, payload.length);
        for (int i = 0; i < f.length - 1; i++) f[f.length - 1] ^= f[i];
        return f;
    }

    @Override
    protected void received(BluetoothGatt gatt, BluetoothGattCharacteristic c) throws Exception {
        in.write(c.getValue());
        byte[] f = in.toByteArray();
        if (f.length < 3 || f.length < ((f[1] & 255) | (f[2] & 255) << 8) + 3) return;
        in.reset();
        byte[] p = Arrays.copyOfRange(f, 3, f.length - 1);
        if (f[0] == 0x70) {  // authentication: the reader's random number under the key
            new Random().nextBytes(randB);
            send(gatt, response, frame(0x20, aes(Cipher.ENCRYPT_MODE, key, randB)));
        }
        if (f[0] == 0x71) {  // the app's random number and the reader's back: the session key is their halves
            byte[] ab = aes(Cipher.ENCRYPT_MODE, key, p);
            if (!Arrays.equals(randB, Arrays.copyOfRange(ab, 16, 32))) {
                send(gatt, response, frame(0xA1, new byte[]{1}));
                return;
            }
            sessionKey = Arrays.copyOf(randB, 16);
            System.arraycopy(ab, 0, sessionKey, 8, 8);
            send(gatt, response, frame(0x21, aes(Cipher.ENCRYPT_MODE, key, Arrays.copyOf(ab, 16))));
        }
        if (f[0] == 0x72) {
            byte[] inner = aes(Cipher.DECRYPT_MODE, sessionKey, p);
            byte[] apdu = Arrays.copyOfRange(inner, 3, ((inner[1] & 255) | (inner[2] & 255) << 8) + 2);
            byte[] r = inner[0] == 0x65 ? frame(0x14, new byte[]{(byte) (card == null ? 1 : 2)})
                    : inner[0] == 0x63 ? frame(0x13, new byte[0])
                    : inner[0] == 0x62 ? frame(0x12, card == null ? new byte[0] : atr)
                    : inner[0] == 0x6F && card != null ? frame(0x11, card.apply(apdu)) : frame(0x91, new byte[]{4});
            send(gatt, response, frame(0x22, aes(Cipher.ENCRYPT_MODE, sessionKey, Arrays.copyOf(r, (r.length + 15) / 16 * 16))));
        }
    }
}
