/*
 * Runs a simulated bonded key through two routes: the PC/SC adapter that DeviceManager resolves by
 * name, and BTReaderNG's own connect with the key given to init. One test expects connect to throw
 * AuthenticationErrorException for a key set with another API key. The other sends a short command
 * through the adapter, stores sound flags and reads them over a new connection, then exchanges a
 * 300-byte command. Both that command and its reply need more than one msg_t.
 */
package com.belvovio.ble;

import android.content.Context;

import com.belvovio.android.scardlibrary.Winscard;
import com.belvovio.android.scardlibrary.adapter.DeviceAdapter;
import com.belvovio.android.scardlibrary.adapters.ddnaadapter.DDNAKeyDeviceAdapter;
import com.belvovio.android.scardlibrary.manager.DeviceManager;
import com.belvovio.android.scardlibrary.parameters.SCardConnectParams;
import com.belvovio.android.scardlibrary.parameters.SCardTransmitParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BTReaderNGTest {
    private static final String NAME = "DigitalDNA Key 0001";
    private static final byte[] ATR = {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01};

    /** The key with a card that answers a 300-byte APDU with its last 256 bytes and 9000, any other with 6A82. */
    static SimulatedKey bondKey(String name) {
        // The address ends in the name's last character, so "…0001" gets "…:71" and "…0002" gets
        // "…:72", keeping the two keys apart.
        SimulatedKey key = new SimulatedKey(name, "00:11:22:33:44:7" + name.charAt(name.length() - 1), 1).bond();
        key.atr = ATR;
        // For 300 bytes the reply is bytes 44 to 299 (300 − 44 = 256) followed by 90 00, 258 bytes
        // in all.
        key.card = apdu -> apdu.length == 300 ? ByteBuffer.allocate(258).put(apdu, 44, 256).put((byte) 0x90).put((byte) 0).array()
                : new byte[]{0x6A, (byte) 0x82};
        return key;
    }

    @Test
    public void keyRefusesAConnectionWithAnotherApiKey() {
        bondKey("DigitalDNA Key 0002");
        // This API key is not the one the key accepts, so connect must fail with
        // AuthenticationErrorException.
        BTReaderNG.init(new byte[]{1, 2, 3});
        assertThrows(AuthenticationErrorException.class, () -> BTReaderNG.connect(RuntimeEnvironment.getApplication(), "DigitalDNA Key 0002"));
    }

    @Test
    public void keyConnectsWithTheApiKeyTransmitsAndKeepsItsSoundSettings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        bondKey(NAME);

        // The middleware's PC/SC path: the adapter registered by the application, found by the device name
        DeviceAdapter adapter = DeviceManager.getInstance().get(DeviceManager.getInstance().get(context, NAME));
        assertTrue(adapter instanceof DDNAKeyDeviceAdapter);
        assertEquals(Winscard.SCARD_S_SUCCESS, adapter.connect(new SCardConnectParams(null, NAME, 2, 3)));
        byte[] recv = new byte[258];
        // A 6-byte command; the card answers anything but 300 bytes with 6A82, so exactly 2 bytes
        // come back.
        SCardTransmitParams apdu = new SCardTransmitParams(1, new byte[]{0, (byte) 0xA4, 4, 0, 1, 1}, 6, recv, recv.length);
        assertEquals(Winscard.SCARD_S_SUCCESS, adapter.transmit(apdu));
        assertArrayEquals(new byte[]{0x6A, (byte) 0x82}, Arrays.copyOf(recv, (int) apdu.getCbRecvLength()));

        // The audio settings task writes the flags; the configuration task reads them back on a new connection
        BTReaderNG reader = BTReaderNG.connect(context, NAME);
        reader.setSoundFlags(new boolean[]{true, false, false, true});
        reader.disconnect();
        reader = BTReaderNG.connect(context, NAME);
        // Four flags written come back as eight, the last four false.
        assertArrayEquals(new boolean[]{true, false, false, true, false, false, false, false}, reader.getSoundFlags());
        byte[] big = new byte[300];  // a 300-byte command and a 256-byte response + 9000, each more than one msg_t
        // i * 7 cut to a byte gives a varied pattern, so a reordered or lost chunk changes the
        // compared bytes.
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 7);
        assertArrayEquals(ByteBuffer.allocate(258).put(big, 44, 256).put((byte) 0x90).put((byte) 0).array(), reader.transmit(big));
        reader.disconnect();
    }
}
