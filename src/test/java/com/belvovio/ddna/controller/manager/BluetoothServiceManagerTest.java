package com.belvovio.ddna.controller.manager;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.belvovio.android.scardlibrary.manager.PreferencesManager;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.controller.BluetoothScanner;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.DDNAKeyProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceManagerTest {
    private static final String KEY = "DigitalDNA-0042", ADDRESS = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startBindsTheScannerWhichScansAndRingsForItsKeyUntilThePhoneIsFound() throws Exception {
        // the paired key, its beacon region and find-me (on by default), as pairing leaves them
        PrefUtils.saveProfile(new DDNAKeyProfile(KEY, ADDRESS));
        PreferencesManager.saveConfiguration(app, new Intent().putExtra("device_name", KEY));
        app.getSharedPreferences("deviceconfig", Context.MODE_PRIVATE).edit().putInt("device_major", 40000).putInt("device_minor", 7).apply();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);

        BluetoothServiceManager manager = BluetoothServiceManager.getInstance();
        manager.stopService(app); // the application's own start ran before the binder below was registered
        BluetoothScanner scanner = Robolectric.buildService(BluetoothScanner.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothScanner.class), scanner.onBind(null));
        manager.startService(app);
        shadowOf(Looper.getMainLooper()).idle();
        Set<ScanCallback> callbacks = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
        assertEquals(1, callbacks.size());

        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(KEY);
        ScanResult result = new ScanResult(device, iBeacon(40000, 7), -60, 0L);
        ScanCallback callback = callbacks.iterator().next();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        awaitRing(notifications);
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result); // same region again: no second ring
        manager.notifyPhoneFound(app);
        shadowOf(Looper.getMainLooper()).idle();
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result); // found, so the next sighting rings again
        awaitRing(notifications);
        long rings = shadowOf(app).getBroadcastIntents().stream().filter(i -> Constants.BLUETOOTH_REGION_MATCHED_ACTION.equals(i.getAction())).count();
        assertEquals(2, rings);
        manager.stopService(app);
    }

    /** Waits (5 s at most) for the find-me notification, then clears it. */
    private static void awaitRing(NotificationManager notifications) throws InterruptedException {
        for (int i = 0; i < 250 && shadowOf(notifications).getNotification(-100) == null; i++) Thread.sleep(20);
        assertTrue("no find-me notification", shadowOf(notifications).getNotification(-100) != null);
        notifications.cancel(-100);
    }

    /** An iBeacon advertisement of the app's region UUID. */
    private static ScanRecord iBeacon(int major, int minor) throws Exception {
        byte[] uuid = {(byte) 0xB1, 0x74, 0x1D, 0x00, (byte) 0xD1, (byte) 0x91, 0x7A, 0x10, (byte) 0xD9, (byte) 0xA0, 0, 0, 0, 0, 0, 1};
        ArrayList<Byte> b = new ArrayList<>();
        for (int v : new int[]{0x02, 0x01, 0x06, 0x1A, 0xFF, 0x4C, 0x00, 0x02, 0x15}) b.add((byte) v);
        for (byte v : uuid) b.add(v);
        for (int v : new int[]{major >> 8, major, minor >> 8, minor, 0xC5}) b.add((byte) v);
        byte[] bytes = new byte[b.size()];
        for (int i = 0; i < bytes.length; i++) bytes[i] = b.get(i);
        return (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, (Object) bytes);
    }
}
