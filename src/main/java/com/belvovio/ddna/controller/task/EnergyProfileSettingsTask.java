/*
 * Connects over Bluetooth to the device saved as current and writes the first profile's minutes as
 * its auto-off timeout. Success comes back as true, and any failure comes back as the exception
 * inside the result.
 */
package com.belvovio.ddna.controller.task;

import android.app.Activity;

import com.belvovio.ble.BTReaderNG;
import com.belvovio.ddna.controller.PreferencesManager;
import com.belvovio.ddna.model.EnergyProfile;

/**
 * Writes the key's automatic power-off timeout, in minutes (0 = never).
 */
public class EnergyProfileSettingsTask extends CryptokiAsyncTask<EnergyProfile, Boolean> {

    public EnergyProfileSettingsTask(Activity context, String description) {
        super(context, description);
    }

    @Override
    protected AsyncTaskResult<Boolean> doInBackground(EnergyProfile... profiles) {
        try {
            BTReaderNG reader = BTReaderNG.connect(getContext(), PreferencesManager.getCurrentDevice().getName());
            try {
                // Only profiles[0] is read, and any further profiles are ignored.
                reader.setAutoOffTimeout(profiles[0].getMinutes());
            } finally {
                // Disconnect runs even when the write throws, and that exception still reaches the
                // outer catch.
                reader.disconnect();
            }
            return new AsyncTaskResult<>(true);
        } catch (Exception e) {
            return new AsyncTaskResult<>(e);
        }
    }
}
