/*
 * Runs on the background thread. It connects to the current device by name through BTReaderNG and
 * disconnects even when a write fails. Slot pairs are written for every one of the
 * MAX_POWER_ON_INTERVALS intervals, so the previous schedule is fully overwritten. With two
 * alarms, slots 0 to 3 take them and every later slot gets an empty deviceAlarm_t. Alarms beyond
 * the limit are never written. Any exception becomes the task's result instead of escaping.
 */
package com.belvovio.ddna.controller.task;

import android.app.Activity;

import com.belvovio.ble.BTReaderNG;
import com.belvovio.ble.deviceAlarm_t;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.controller.PreferencesManager;
import com.belvovio.ddna.model.DeviceAlarm;

/**
 * Writes the whole power-on schedule to the key: each alarm takes two slots (power on at its start,
 * power off at its end); the slots left over are cleared.
 */
public class AlarmConfigurationTask extends CryptokiAsyncTask<DeviceAlarm, Boolean> {

    public AlarmConfigurationTask(Activity context, String description) {
        super(context, description);
    }

    @Override
    protected AsyncTaskResult<Boolean> doInBackground(DeviceAlarm... alarms) {
        try {
            BTReaderNG reader = BTReaderNG.connect(getContext(), PreferencesManager.getCurrentDevice().getName());
            try {
                for (int i = 0; i < Constants.MAX_POWER_ON_INTERVALS; i++) {
                    boolean set = i < alarms.length;
                    reader.setAlarm(2 * i, set ? deviceAlarm_t.fromBytes(alarms[i].toBytes(0)) : new deviceAlarm_t());
                    reader.setAlarm(2 * i + 1, set ? deviceAlarm_t.fromBytes(alarms[i].toBytes(1)) : new deviceAlarm_t());
                }
            } finally {
                reader.disconnect();
            }
            return new AsyncTaskResult<>(true);
        } catch (Exception e) {
            return new AsyncTaskResult<>(e);
        }
    }
}
