package com.belvovio.ddna.controller.task;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.belvovio.ddna.controller.PreferencesManager;
import com.belvovio.ddna.model.BluetoothDeviceInfo;

/**
 * Bonds the phone with the configured key (the device saved by DeviceProfile.setDeviceConfiguration)
 * and waits for the outcome; true once bonded. Parameter: the device name.
 */
public class PairingTask extends CryptokiAsyncTask<String, Boolean> {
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
            if (device.getBondState() == BluetoothDevice.BOND_NONE && !device.createBond())
                return new AsyncTaskResult<>(false);
            long end = System.currentTimeMillis() + TIMEOUT;
            boolean bonding = false;
            while (device.getBondState() != BluetoothDevice.BOND_BONDED && System.currentTimeMillis() < end) {
                if (device.getBondState() == BluetoothDevice.BOND_BONDING) bonding = true;
                else if (bonding) break; // back to BOND_NONE: refused or failed
                Thread.sleep(200);
            }
            return new AsyncTaskResult<>(device.getBondState() == BluetoothDevice.BOND_BONDED);
        } catch (Exception e) {
            return new AsyncTaskResult<>(e);
        }
    }
}
