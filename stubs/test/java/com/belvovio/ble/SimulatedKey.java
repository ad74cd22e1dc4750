// Stands in for the DigitalDNA Key, the Bluetooth smart-card key that the app pairs with, configures and is found by
// (BTReaderNG is its driver), under Robolectric. It serves the key's GATT service (write b4d1, notify b4d2), accepts a
// connection that authenticates with the app's API key and then answers CCID commands under the session key:
// power-on and APDUs go to the card inside it (none unless one is given: then it answers as CCID does for an absent
// card), escape commands read and write its settings store: power-on alarm slots (0x10 get, 0x11 set), auto-off
// minutes (0x12, 0x13), sound switches (0x14, 0x15), battery status (0x16) and its device information (0x17, a
// deviceInfo_t carrying its serial, whose halves are its beacon's major and minor). In range it advertises as the key
// does: until it is bonded, its advertisement with the pairing bit set; once bonded, its iBeacon (the region the app
// monitors). advertise() sends one advertisement to the phone's Bluetooth LE scans; putInRange() is the start's.
package com.belvovio.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;

import com.belvovio.ddna.BuildConfig;
import com.belvovio.ddna.controller.BluetoothScanner;
import com.belvovio.ddna.controller.manager.BluetoothServiceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.UUID;
import java.util.function.UnaryOperator;

import static org.robolectric.Shadows.shadowOf;

public class SimulatedKey extends GattPeer {
    private static final UUID SERVICE = UUID.fromString("0000b4d0-0000-1000-8000-00805f9b34fb");
    /** The iBeacon proximity UUID of the key, the region BluetoothScanner monitors. */
    private static final UUID REGION = UUID.fromString("B1741D00-D191-7A10-D9A0-000000000001");
    private static final byte FAILED = CCID_RDR_TO_PC.BM_COMMAND_STATUS_FAILED, NO_CARD = 0x02, ICC_MUTE = (byte) 0xFE,
            NOT_SUPPORTED = 0;

    private final BluetoothGattCharacteristic notify = characteristic(UUID.fromString("0000b4d2-0000-1000-8000-00805f9b34fb"), true);
    public final BluetoothDevice device;
    private final int serial;
    /** The card inside the key: its ATR and its answer to each APDU; none while null. */
    public byte[] atr;
    public UnaryOperator<byte[]> card;
    /** The settings store behind the escape commands. */
    public final byte[][] alarms = new byte[4][5];
    public short autoOffMinutes;
    public byte sounds = 0x0F;
    public boolean charging;
    public byte batteryPercent = 80;

    /** A key of that name, address and serial in range of the phone, not bonded (in pairing mode). */
    public SimulatedKey(String name, String address, int serial) {
        this.serial = serial;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic(UUID.fromString("0000b4d1-0000-1000-8000-00805f9b34fb"), false));
        service.addCharacteristic(notify);
        device = reach(address, name, service);
        shadowOf(device).setCreatedBond(true);  // in pairing mode it accepts the phone's bond
    }

    /**
     * The start's call (-Dstart.key): puts the key "DigitalDNA Key 0001" in range, advertising every half second; as
     * Android does, the phone's scans get each advertisement on the main thread.
     */
    public static SimulatedKey putInRange() {
        bindPhoneScanner();
        SimulatedKey key = new SimulatedKey("DigitalDNA Key 0001", "00:11:22:33:44:01", 0x00070001);
        Handler main = new Handler(Looper.getMainLooper());
        Thread radio = new Thread(() -> {
            for (;;) {
                main.post(key::advertise);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "simulated key");
        radio.setDaemon(true);
        radio.start();
        return key;
    }

    /**
     * The phone's side: Robolectric creates no service on bindService, so the app's Bluetooth scanner service, which
     * the app binds at its start, is created and bound here, as Android would.
     */
    public static void bindPhoneScanner() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothServiceManager.getInstance().stopService(app);
        BluetoothScanner scanner = Robolectric.buildService(BluetoothScanner.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothScanner.class), scanner.onBind(null));
        BluetoothServiceManager.getInstance().startService(app);
    }

    /** Bonds the key with the phone, as pairing does. */
    public SimulatedKey bond() {
        bonded(device);
        return this;
    }

    /** Sends one advertisement to the phone's Bluetooth LE scans, as the key's radio does while in range. */
    public void advertise() {
        boolean bonded = device.getBondState() == BluetoothDevice.BOND_BONDED;
        ByteBuffer adv = ByteBuffer.allocate(31).put(new byte[]{2, 1, 6});  // flags
        if (bonded) {  // iBeacon: Apple's manufacturer data, the region, major and minor (the serial), measured power
            adv.put(new byte[]{0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15}).putLong(REGION.getMostSignificantBits())
                    .putLong(REGION.getLeastSignificantBits()).putInt(serial).put((byte) 0xC5);
        } else {  // the key's service, then manufacturer data (test company ID) whose last byte's bit 0 is pairing
            adv.put(new byte[]{17, 7}).order(ByteOrder.LITTLE_ENDIAN).putLong(SERVICE.getLeastSignificantBits())
                    .putLong(SERVICE.getMostSignificantBits()).put(new byte[]{4, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 1});
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Every advertisement reports a fixed RSSI of -60 dBm and takes its timestamp from
        // System.nanoTime. Android reports the measured signal and a time from
        // SystemClock.elapsedRealtimeNanos.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.array()), -60, System.nanoTime());
        try {
            // Every registered scan gets every advertisement as an all-matches result, whatever
            // its filters, its settings or the service UUIDs given to startLeScan. Android passes
            // a scan only the results its filters match, in the callback type it asked for.
            for (ScanCallback c : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()))
                c.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            for (BluetoothAdapter.LeScanCallback c : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
                c.onLeScan(device, -60, adv.array());
        } catch (ConcurrentModificationException e) {
            // a scan started or stopped meanwhile: the next advertisement reaches it
        }
    }

    @Override
    protected void received(BluetoothGatt gatt, BluetoothGattCharacteristic c) throws Exception {
        byte[] b = command(c);
        if (b == null) return;
        CCID_PC_TO_RDR m = CCID_PC_TO_RDR.fromBuffer(b);
        byte[] data = new byte[0];
        byte status = 0, error = CCID_RDR_TO_PC.SLOT_NO_ERROR, type = CCID_RDR_TO_PC.USB_CCID_RDR_TO_PC_DATA_BLOCK;
        if (m.bMessageType == CCID_PC_TO_RDR.PC_TO_RDR_DEV_AUTH) {  // the API key, then the host nonce
            if (m.data.length > 8 && Arrays.equals(BuildConfig.API_KEY, Arrays.copyOf(m.data, m.data.length - 8))) data = pair(m.data);
            else status = FAILED;
        } else if (!secured()) {
            status = FAILED;
        } else if (m.bMessageType == CCID_PC_TO_RDR.USB_CCID_PC_TO_RDR_ESCAPE) {
            type = CCID_RDR_TO_PC.USB_CCID_RDR_TO_PC_ESCAPE;
            data = escape(m.data);
            if (data == null) {
                data = new byte[0];
                status = FAILED;
                error = NOT_SUPPORTED;
            }
        } else if (card == null) {
            status = FAILED | NO_CARD;
            error = ICC_MUTE;
        } else if (m.bMessageType == CCID_PC_TO_RDR.USB_CCID_PC_TO_RDR_ICC_POWER_ON) {
            data = atr;
        } else if (m.bMessageType == CCID_PC_TO_RDR.USB_CCID_PC_TO_RDR_XFR_BLOCK) {
            data = card.apply(m.data);
        }
        reply(gatt, notify, ByteBuffer.allocate(10 + data.length).order(ByteOrder.LITTLE_ENDIAN).put(type).putInt(data.length)
                .put(m.bSlot).put(m.bSeq).put(status).put(error).put((byte) 0).put(data).array());
    }

    /** Reads or writes the settings store; null for a command the key does not know. */
    private byte[] escape(byte[] d) {
        ByteBuffer le = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
        switch (d[0]) {
            case 0x10: return alarms[d[1]].clone();
            case 0x11: alarms[d[1]] = Arrays.copyOfRange(d, 2, d.length); return new byte[0];
            case 0x12: return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(autoOffMinutes).array();
            case 0x13: autoOffMinutes = le.getShort(1); return new byte[0];
            case 0x14: return new byte[]{sounds};
            case 0x15: sounds = d[1]; return new byte[0];
            case 0x16: return new byte[]{(byte) (charging ? 1 : 0), batteryPercent};
            case 0x17:  // deviceInfo_t version 3: versions, device ID, flags, serial, address, battery, checksum, firmware
                ByteBuffer info = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).put(new byte[]{3, 1, 1})
                        .putShort((short) 1).put((byte) 0).putInt(serial);
                for (String part : device.getAddress().split(":")) info.put((byte) Integer.parseInt(part, 16));
                return info.put(batteryPercent).put((byte) 0).putShort((short) 0x0100).array();
            default: return null;
        }
    }
}
