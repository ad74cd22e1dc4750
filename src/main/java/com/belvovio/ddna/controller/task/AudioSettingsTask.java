/*
 * Uses only the first AudioOptions. It connects to the current device by name, writes all four
 * flags in one call and disconnects even if the write fails. Success yields true, and a failure to
 * connect or write becomes the task's exception result.
 */
package com.belvovio.ddna.controller.task;

import android.app.Activity;

import com.belvovio.ble.BTReaderNG;
import com.belvovio.ddna.controller.PreferencesManager;
import com.belvovio.ddna.model.AudioOptions;

/**
 * Writes the key's four sound switches: power on, power off, pairing start, pairing end.
 */
public class AudioSettingsTask extends CryptokiAsyncTask<AudioOptions, Boolean> {

    public AudioSettingsTask(Activity context, String description) {
        super(context, description);
    }

    @Override
    protected AsyncTaskResult<Boolean> doInBackground(AudioOptions... options) {
        AudioOptions o = options[0];
        try {
            BTReaderNG reader = BTReaderNG.connect(getContext(), PreferencesManager.getCurrentDevice().getName());
            try {
                // The position of each flag in the array decides which sound it controls.
                reader.setSoundFlags(new boolean[]{o.isTurnOnEnabled(), o.isTurnOffEnabled(),
                        o.isStartPairingEnabled(), o.isEndPairingEnabled()});
            } finally {
                reader.disconnect();
            }
            return new AsyncTaskResult<>(true);
        } catch (Exception e) {
            return new AsyncTaskResult<>(e);
        }
    }
}
