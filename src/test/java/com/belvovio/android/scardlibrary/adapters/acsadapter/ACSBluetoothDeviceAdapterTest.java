/*
 * Drives a simulated reader through the adapter DeviceManager gives for the device name: connect,
 * one transmit and disconnect, each returning SCARD_S_SUCCESS. The card echoes each APDU followed
 * by 90 00, so the received bytes show the command made the round trip unchanged. connect must
 * also report T=1 as the active protocol.
 */
package com.belvovio.android.scardlibrary.adapters.acsadapter;

import android.content.Context;

import com.belvovio.android.scardlibrary.Winscard;
import com.belvovio.android.scardlibrary.adapter.DeviceAdapter;
import com.belvovio.android.scardlibrary.manager.DeviceManager;
import com.belvovio.android.scardlibrary.parameters.SCardConnectParams;
import com.belvovio.android.scardlibrary.parameters.SCardDisconnectParams;
import com.belvovio.android.scardlibrary.parameters.SCardTransmitParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ACSBluetoothDeviceAdapterTest {
    private static final String NAME = "BIT4IDBT-S1-0001";

    @Test
    public void readerRegisteredByTheApplicationConnectsAndTransmits() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SimulatedACSReader reader = new SimulatedACSReader(NAME, "00:11:22:33:44:55");
        reader.atr = new byte[]{0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01};
        // copyOf pads with zeros, so after the 0x90 written here the last byte is already 0x00.
        reader.card = apdu -> {  // the APDU echoed, then SW 9000
            byte[] r = Arrays.copyOf(apdu, apdu.length + 2);
            r[apdu.length] = (byte) 0x90;
            return r;
        };

        // The inner get resolves the name with the context; the outer get returns the adapter for
        // that result, which must be the Bluetooth adapter class under test.
        DeviceAdapter adapter = DeviceManager.getInstance().get(DeviceManager.getInstance().get(context, NAME));
        assertTrue(adapter instanceof ACSBluetoothDeviceAdapter);
        SCardConnectParams connect = new SCardConnectParams(null, NAME, 2, 3);
        assertEquals(Winscard.SCARD_S_SUCCESS, adapter.connect(connect));
        assertEquals(Winscard.SCARD_PROTOCOL_T1, connect.getPdwActiveProtocol());
        // 258 bytes fit a 256-byte reply plus two status bytes.
        byte[] recv = new byte[258];
        // 5 is the command length; the whole receive buffer is offered for the reply.
        SCardTransmitParams apdu = new SCardTransmitParams(1, new byte[]{0, (byte) 0xB0, 0, 0, 2}, 5, recv, recv.length);
        assertEquals(Winscard.SCARD_S_SUCCESS, adapter.transmit(apdu));
        // getCbRecvLength gives the bytes written: the 5 echoed bytes plus 90 00 make 7.
        assertArrayEquals(new byte[]{0, (byte) 0xB0, 0, 0, 2, (byte) 0x90, 0}, Arrays.copyOf(recv, (int) apdu.getCbRecvLength()));
        assertEquals(Winscard.SCARD_S_SUCCESS, adapter.disconnect(new SCardDisconnectParams(1, 0)));
    }
}
