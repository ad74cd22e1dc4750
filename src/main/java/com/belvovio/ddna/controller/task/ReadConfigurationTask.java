/*
 * Opens one Bluetooth session to the current device and fills a fresh DeviceConfiguration from
 * several reads, disconnecting in finally. Any failed read discards the partial configuration and
 * returns the exception instead.
 */
package com.belvovio.ddna.controller.task;

import android.app.Activity;

import com.belvovio.ble.BTReaderNG;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.controller.EnergyProfileFactory;
import com.belvovio.ddna.controller.PreferencesManager;
import com.belvovio.ddna.model.AudioOptions;
import com.belvovio.ddna.model.DeviceAlarm;
import com.belvovio.ddna.model.DeviceConfiguration;

/**
 * Reads the key's configuration: power-on schedule (start/end slot pairs), auto power-off
 * timeout, sound switches and battery status (high byte: charging, low byte: percent).
 */
public class ReadConfigurationTask extends CryptokiAsyncTask<Void, DeviceConfiguration> {

    public ReadConfigurationTask(Activity context, String description) {
        super(context, description);
    }

    @Override
    protected AsyncTaskResult<DeviceConfiguration> doInBackground(Void... voids) {
        DeviceConfiguration configuration = new DeviceConfiguration();
        try {
            BTReaderNG reader = BTReaderNG.connect(getContext(), PreferencesManager.getCurrentDevice().getName());
            try {
                // Slots come in pairs: interval i reads slot 2i as its start and slot 2i+1 as its
                // end, so interval 2 reads slots 4 and 5. An interval for which fromBytes returns
                // null is left out of the configuration.
                for (int i = 0; i < Constants.MAX_POWER_ON_INTERVALS; i++) {
                    DeviceAlarm alarm = DeviceAlarm.fromBytes(reader.getAlarm(2 * i).getBytes(), reader.getAlarm(2 * i + 1).getBytes());
                    if (alarm != null) configuration.addAlarm(alarm);
                }
                configuration.setEnergyProfile(EnergyProfileFactory.getEnergyProfile(reader.getAutoOffTimeout()));
                // The array positions are fixed: 0 is turn-on, 1 turn-off, 2 pairing start and 3
                // pairing end. An array shorter than four throws and fails the whole read.
                boolean[] sounds = reader.getSoundFlags();
                AudioOptions audio = new AudioOptions();
                audio.setTurnOnEnabled(sounds[0]);
                audio.setTurnOffEnabled(sounds[1]);
                audio.setStartPairingEnabled(sounds[2]);
                audio.setEndPairingEnabled(sounds[3]);
                configuration.setAudioOptions(audio);
                configuration.setBatteryLevel(reader.getBatteryStatus());
            } finally {
                reader.disconnect();
            }
            return new AsyncTaskResult<>(configuration);
        } catch (Exception e) {
            return new AsyncTaskResult<>(e);
        }
    }
}
