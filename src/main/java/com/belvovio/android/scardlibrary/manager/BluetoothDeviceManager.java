/*
 * Looks up a Bluetooth device by name for the reader adapters, through one process-wide instance.
 * getDevice checks the bonded devices first and starts an LE scan only when none matches. During
 * the scan it blocks the calling thread until the scan callback reports a match or the timeout
 * passes.
 */
package com.belvovio.android.scardlibrary.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.belvovio.android.scardlibrary.exception.DeviceNotFoundException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Finds Bluetooth devices by name: among the bonded ones first, then by a short LE scan. */
public class BluetoothDeviceManager {
    /**
     * Upper bound, in milliseconds, on how long getDevice blocks in the LE scan.
     */
    private static final int SCAN_TIMEOUT_MS = 10000;
    private static BluetoothDeviceManager instance;

    public static synchronized BluetoothDeviceManager getInstance() {
        if (instance == null) instance = new BluetoothDeviceManager();
        return instance;
    }

    private static BluetoothAdapter adapter(Context context) {
        BluetoothManager m = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return m == null ? null : m.getAdapter();
    }

    public boolean isBleEnabled(Context context) {
        BluetoothAdapter a = adapter(context);
        return a != null && a.isEnabled()
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /** The device named name; null when name is null (an adapter made only to register itself). */
    public BluetoothDevice getDevice(Context context, final String name) throws DeviceNotFoundException {
        if (name == null) return null;
        BluetoothAdapter a = adapter(context);
        // A missing or switched-off adapter fails at once, without scanning.
        if (a == null || !a.isEnabled()) throw new DeviceNotFoundException();
        for (BluetoothDevice d : a.getBondedDevices()) {
            if (name.equals(d.getName())) return d;
        }
        // found and latch carry the match from the scan callback thread to the waiting caller;
        // countDown comes after the write, so the device is visible once await returns.
        final BluetoothDevice[] found = new BluetoothDevice[1];
        final CountDownLatch latch = new CountDownLatch(1);
        BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                if (name.equals(device.getName())) {
                    found[0] = device;
                    latch.countDown();
                }
            }
        };
        a.startLeScan(callback);
        try {
            // Returns on the first match or after 10 s. A timeout is not an error at this point:
            // the null check below turns it, like an interrupt, into DeviceNotFoundException.
            latch.await(SCAN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // The scan is stopped on every path, so it never outlives the lookup.
            a.stopLeScan(callback);
        }
        if (found[0] == null) throw new DeviceNotFoundException();
        return found[0];
    }
}
