package com.belvovio.android.scardlibrary.adapters.acsadapter;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.belvovio.android.scardlibrary.Winscard;
import com.belvovio.android.scardlibrary.adapter.DeviceAdapter;
import com.belvovio.android.scardlibrary.manager.DeviceManager;
import com.belvovio.android.scardlibrary.parameters.SCardConnectParams;
import com.belvovio.android.scardlibrary.parameters.SCardDisconnectParams;
import com.belvovio.android.scardlibrary.parameters.SCardTransmitParams;
import com.belvovio.ble.GattPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ACSBluetoothDeviceAdapterTest {
    private static final String NAME = "BIT4IDBT-S1-0001";

    static UUID uuid(String id) {
        return UUID.fromString("AE44" + id + "-6E87-DF33-ADB8-51DFD29BE725");
    }

    static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return c.doFinal(data);
    }

    /** Frame: type, length (little-endian, payload + 1), payload, XOR checksum. */
    static byte[] frame(int type, byte[] payload) {
        byte[] f = Arrays.copyOf(new byte[]{(byte) type, (byte) (payload.length + 1), (byte) ((payload.length + 1) >> 8)}, payload.length + 4);
        System.arraycopy(payload, 0, f, 3, payload.length);
        for (int i = 0; i < f.length - 1; i++) f[f.length - 1] ^= f[i];
        return f;
    }

    /** The ACS reader: mutual AES authentication with the default key, then commands under the session key. */
    static class Reader extends GattPeer {
        final BluetoothGattCharacteristic response = characteristic(uuid("8002"), true);
        final byte[] key = new byte[16], randB = new byte[16];
        final ByteArrayOutputStream in = new ByteArrayOutputStream();
        byte[] sessionKey;

        Reader() {
            Arrays.fill(key, (byte) 0xFF);
            new Random(1).nextBytes(randB);
        }

        @Override
        protected void received(BluetoothGatt gatt, BluetoothGattCharacteristic c) throws Exception {
            in.write(c.getValue());
            byte[] f = in.toByteArray();
            if (f.length < 3 || f.length < ((f[1] & 255) | (f[2] & 255) << 8) + 3) return;
            in.reset();
            byte[] p = Arrays.copyOfRange(f, 3, f.length - 1);
            if (f[0] == 0x70) send(gatt, response, frame(0x20, aes(Cipher.ENCRYPT_MODE, key, randB)));
            if (f[0] == 0x71) {
                byte[] ab = aes(Cipher.ENCRYPT_MODE, key, p);
                assertArrayEquals(randB, Arrays.copyOfRange(ab, 16, 32));
                sessionKey = Arrays.copyOf(randB, 16);
                System.arraycopy(ab, 0, sessionKey, 8, 8);
                send(gatt, response, frame(0x21, aes(Cipher.ENCRYPT_MODE, key, Arrays.copyOf(ab, 16))));
            }
            if (f[0] == 0x72) {
                byte[] inner = aes(Cipher.DECRYPT_MODE, sessionKey, p);
                byte[] echo = Arrays.copyOfRange(inner, 3, ((inner[1] & 255) | (inner[2] & 255) << 8) + 4);
                echo[echo.length - 2] = (byte) 0x90;  // the APDU echoed, then SW 9000
                echo[echo.length - 1] = 0;
                byte[] r = inner[0] == 0x65 ? frame(0x14, new byte[]{3}) : inner[0] == 0x63 ? frame(0x13, new byte[0])
                        : inner[0] == 0x62 ? frame(0x12, new byte[]{0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01})
                        : inner[0] == 0x6F ? frame(0x11, echo) : frame(0x91, new byte[]{4});
                send(gatt, response, frame(0x22, aes(Cipher.ENCRYPT_MODE, sessionKey, Arrays.copyOf(r, (r.length + 15) / 16 * 16))));
            }
        }
    }

    @Test
    public void readerRegisteredByTheApplicationConnectsAndTransmits() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Reader reader = new Reader();
        BluetoothGattService info = new BluetoothGattService(uuid("180A"), 0), battery = new BluetoothGattService(uuid("180F"), 0),
                vendor = new BluetoothGattService(uuid("8001"), 0);
        BluetoothGattCharacteristic firmware = GattPeer.characteristic(uuid("2A26"), false);
        firmware.setValue("1.05");
        info.addCharacteristic(firmware);
        battery.addCharacteristic(GattPeer.characteristic(uuid("2A19"), true));
        vendor.addCharacteristic(reader.response);
        vendor.addCharacteristic(GattPeer.characteristic(uuid("8003"), false));
        vendor.addCharacteristic(GattPeer.characteristic(uuid("8004"), true));
        reader.bond("00:11:22:33:44:55", NAME, info, battery, vendor);

        DeviceAdapter adapter = DeviceManager.getInstance().get(DeviceManager.getInstance().get(context, NAME));
        assertTrue(adapter instanceof ACSBluetoothDeviceAdapter);
        SCardConnectParams connect = new SCardConnectParams(null, NAME, 2, 3);
        assertEquals(Winscard.SCARD_S_SUCCESS, adapter.connect(connect));
        assertEquals(Winscard.SCARD_PROTOCOL_T1, connect.getPdwActiveProtocol());
        byte[] recv = new byte[258];
        SCardTransmitParams apdu = new SCardTransmitParams(1, new byte[]{0, (byte) 0xB0, 0, 0, 2}, 5, recv, recv.length);
        assertEquals(Winscard.SCARD_S_SUCCESS, adapter.transmit(apdu));
        assertArrayEquals(new byte[]{0, (byte) 0xB0, 0, 0, 2, (byte) 0x90, 0}, Arrays.copyOf(recv, (int) apdu.getCbRecvLength()));
        assertEquals(Winscard.SCARD_S_SUCCESS, adapter.disconnect(new SCardDisconnectParams(1, 0)));
    }
}
