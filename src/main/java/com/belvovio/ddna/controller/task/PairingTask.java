/*
 * Starts or follows Bluetooth bonding with the device saved as current and polls its bond state
 * until it is bonded, refused or timed out. The name parameter is only a guard: a name differing
 * from the saved device returns false before any Bluetooth call. After bonding, devices with the
 * name prefix below are connected once more so their major and minor values reach preferences.
 */
package com.belvovio.ddna.controller.task;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.belvovio.ble.BTReaderNG;
import com.belvovio.ble.deviceInfo_t;
import com.belvovio.ddna.controller.PreferencesManager;
import com.belvovio.ddna.model.BluetoothDeviceInfo;

/**
 * Bonds the phone with the configured key (the device saved by DeviceProfile.setDeviceConfiguration)
 * and waits for the outcome; once bonded, stores the beacon major and minor that a DigitalDNA Key
 * reports, and returns true. Parameter: the device name.
 */
public class PairingTask extends CryptokiAsyncTask<String, Boolean> {
    /**
     * Upper bound on the bonding wait, in milliseconds, which is one minute.
     */
    private static final long TIMEOUT = 60000;

    public PairingTask(Activity context, String description) {
        super(context, description);
    }

    @Override
    protected AsyncTaskResult<Boolean> doInBackground(String... names) {
        BluetoothDeviceInfo info = PreferencesManager.getCurrentDevice();
        if (info == null || (names.length > 0 && names[0] != null && !names[0].equals(info.getName())))
            return new AsyncTaskResult<>(false);
        try {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(info.getAddress());
            // A device that is already bonded or bonding skips createBond. A createBond call that
            // is refused fails at once.
            if (device.getBondState() == BluetoothDevice.BOND_NONE && !device.createBond())
                return new AsyncTaskResult<>(false);
            long end = System.currentTimeMillis() + TIMEOUT;
            boolean bonding = false;
            // Polls every 200 ms. The bonding flag latches once BOND_BONDING is seen, so a later
            // return to BOND_NONE ends the wait early instead of running out the minute. A device
            // that never leaves BOND_NONE waits the full timeout.
            while (device.getBondState() != BluetoothDevice.BOND_BONDED && System.currentTimeMillis() < end) {
                if (device.getBondState() == BluetoothDevice.BOND_BONDING) bonding = true;
                else if (bonding) break; // back to BOND_NONE: refused or failed
                Thread.sleep(200);
            }
            if (device.getBondState() != BluetoothDevice.BOND_BONDED)
                return new AsyncTaskResult<>(false);
            if (info.getName().startsWith("DigitalDNA Key")) {  // its beacon carries the major and minor it reports
                BTReaderNG reader = BTReaderNG.connect(getContext(), info.getName());
                try {
                    deviceInfo_t deviceInfo = reader.getDeviceInfo();
                    PreferencesManager.setBeaconInfo(deviceInfo.major, deviceInfo.minor);
                } finally {
                    reader.disconnect();
                }
            }
            return new AsyncTaskResult<>(true);
        } catch (Exception e) {
            return new AsyncTaskResult<>(e);
        }
    }
}
