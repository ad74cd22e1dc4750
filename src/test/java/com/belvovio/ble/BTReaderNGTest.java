package com.belvovio.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.belvovio.android.scardlibrary.Winscard;
import com.belvovio.android.scardlibrary.adapter.DeviceAdapter;
import com.belvovio.android.scardlibrary.adapters.ddnaadapter.DDNAKeyDeviceAdapter;
import com.belvovio.android.scardlibrary.manager.DeviceManager;
import com.belvovio.android.scardlibrary.parameters.SCardConnectParams;
import com.belvovio.android.scardlibrary.parameters.SCardTransmitParams;
import com.belvovio.ddna.BuildConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BTReaderNGTest {
    private static final String NAME = "DigitalDNA Key 0001";
    private static final byte[] ATR = {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01};

    /** The key: answers CCID commands once it has been sent the app's API key. */
    static class Key extends GattPeer {
        final BluetoothGattCharacteristic write = characteristic(UUID.fromString("0000b4d1-0000-1000-8000-00805f9b34fb"), false),
                notify = characteristic(UUID.fromString("0000b4d2-0000-1000-8000-00805f9b34fb"), true);
        boolean authenticated;
        byte sounds = 0x0F;

        @Override
        protected void received(BluetoothGatt gatt, BluetoothGattCharacteristic c) throws Exception {
            byte[] b = command(c);
            if (b == null) return;
            CCID_PC_TO_RDR m = CCID_PC_TO_RDR.fromBuffer(b);
            byte[] data = new byte[0];
            if (m.bMessageType == CCID_PC_TO_RDR.PC_TO_RDR_DEV_AUTH) {  // API key, then the host nonce
                authenticated = Arrays.equals(BuildConfig.API_KEY, Arrays.copyOf(m.data, m.data.length - 8));
                if (authenticated) data = pair(m.data);
            }
            else if (m.bMessageType == CCID_PC_TO_RDR.USB_CCID_PC_TO_RDR_ICC_POWER_ON) data = ATR;
            else if (m.bMessageType == CCID_PC_TO_RDR.USB_CCID_PC_TO_RDR_XFR_BLOCK)  // a 300-byte APDU: its last 256 bytes and 9000
                data = m.data.length == 300 ? ByteBuffer.allocate(258).put(m.data, 44, 256).put((byte) 0x90).put((byte) 0).array() : new byte[]{0x6A, (byte) 0x82};
            else if (m.data[0] == 0x15) sounds = m.data[1];  // escape: set sound flags
            else if (m.data[0] == 0x14) data = new byte[]{sounds};  // escape: get sound flags
            boolean ok = authenticated;
            reply(gatt, notify, ByteBuffer.allocate(10 + data.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x80).putInt(data.length)
                    .put((byte) 0).put(m.bSeq).put(ok ? 0 : CCID_RDR_TO_PC.BM_COMMAND_STATUS_FAILED)
                    .put(ok ? CCID_RDR_TO_PC.SLOT_NO_ERROR : 5).put((byte) 0).put(data).array());
        }
    }

    static Key bondKey(String name) {
        Key key = new Key();
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000b4d0-0000-1000-8000-00805f9b34fb"), 0);
        service.addCharacteristic(key.write);
        service.addCharacteristic(key.notify);
        key.bond("00:11:22:33:44:7" + name.charAt(name.length() - 1), name, service);
        return key;
    }

    @Test
    public void keyRefusesAConnectionWithAnotherApiKey() {
        Key key = bondKey("DigitalDNA Key 0002");
        BTReaderNG.init(new byte[]{1, 2, 3});
        assertThrows(AuthenticationErrorException.class, () -> BTReaderNG.connect(RuntimeEnvironment.getApplication(), "DigitalDNA Key 0002"));
        assertFalse(key.authenticated);
    }

    @Test
    public void keyConnectsWithTheApiKeyTransmitsAndKeepsItsSoundSettings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Key key = bondKey(NAME);

        // The middleware's PC/SC path: the adapter registered by the application, found by the device name
        DeviceAdapter adapter = DeviceManager.getInstance().get(DeviceManager.getInstance().get(context, NAME));
        assertTrue(adapter instanceof DDNAKeyDeviceAdapter);
        assertEquals(Winscard.SCARD_S_SUCCESS, adapter.connect(new SCardConnectParams(null, NAME, 2, 3)));
        assertTrue(key.authenticated);
        byte[] recv = new byte[258];
        SCardTransmitParams apdu = new SCardTransmitParams(1, new byte[]{0, (byte) 0xA4, 4, 0, 1, 1}, 6, recv, recv.length);
        assertEquals(Winscard.SCARD_S_SUCCESS, adapter.transmit(apdu));
        assertArrayEquals(new byte[]{0x6A, (byte) 0x82}, Arrays.copyOf(recv, (int) apdu.getCbRecvLength()));

        // The audio settings task writes the flags; the configuration task reads them back on a new connection
        BTReaderNG reader = BTReaderNG.connect(context, NAME);
        reader.setSoundFlags(new boolean[]{true, false, false, true});
        reader.disconnect();
        reader = BTReaderNG.connect(context, NAME);
        assertArrayEquals(new boolean[]{true, false, false, true, false, false, false, false}, reader.getSoundFlags());
        byte[] big = new byte[300];  // a 300-byte command and a 256-byte response + 9000, each more than one msg_t
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 7);
        assertArrayEquals(ByteBuffer.allocate(258).put(big, 44, 256).put((byte) 0x90).put((byte) 0).array(), reader.transmit(big));
        reader.disconnect();
    }
}
