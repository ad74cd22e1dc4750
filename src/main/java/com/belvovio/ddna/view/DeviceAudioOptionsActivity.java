/*
 * Edits the audio flags of a DeviceConfiguration passed in as a serialized extra and sends them to
 * the device. Each adapter toggle writes straight into the configuration's AudioOptions, and
 * nothing is sent until onApplyButton runs AudioSettingsTask. On success the changed configuration
 * goes back to the caller with RESULT_OK; back returns RESULT_CANCELED with no data.
 */
package com.belvovio.ddna.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.adapter.AudioOptionsAdapter;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.AudioSettingsTask;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.model.AudioOptions;
import com.belvovio.ddna.model.DeviceConfiguration;

public class DeviceAudioOptionsActivity extends TaskActivity {
    private AudioOptionsAdapter optionsAdapter;
    /**
     * Deserialized from the intent and changed in place by the adapter listener; onApplyButton
     * returns this same object.
     */
    private DeviceConfiguration deviceConfiguration;

    @Override
    public void setupHeader(boolean showBackButton) {
        super.setupHeader(showBackButton);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_audio_options);
        injectTabBar(R.id.bottom_navigation, true);
        setupHeader(true);
        Intent intent = getIntent();
        // The "device_configuration" key must match the one DeviceConfigurationActivity uses for
        // both its request and its result.
        deviceConfiguration = (DeviceConfiguration) intent.getSerializableExtra("device_configuration");
        ListView optionList = findViewById(R.id.audio_option_list_view);
        optionList.setAdapter(optionsAdapter = new AudioOptionsAdapter(deviceConfiguration));
        optionsAdapter.setOnOptionChangedListener(new AudioOptionsAdapter.OnOptionChangedListener() {
            @Override
            public void onPowerOnOptionChanged(boolean isChecked) {
                deviceConfiguration.getAudioOptions().setTurnOnEnabled(isChecked);
            }

            @Override
            public void onPowerOffOptionChanged(boolean isChecked) {
                deviceConfiguration.getAudioOptions().setTurnOffEnabled(isChecked);
            }

            @Override
            public void onStartParingOptionChanged(boolean isChecked) {
                deviceConfiguration.getAudioOptions().setStartPairingEnabled(isChecked);
            }

            @Override
            public void onEndPairingOptionChanged(boolean isChecked) {
                deviceConfiguration.getAudioOptions().setEndPairingEnabled(isChecked);
            }
        });
    }

    /**
     * Sends the current AudioOptions as a one-element array. On an exception the message is shown
     * and the screen stays open; otherwise the result is set and the screen finished on the UI
     * thread.
     */
    public void onApplyButton(View view) {
        AudioSettingsTask audioSettingsTask = new AudioSettingsTask(this, getString(R.string.applying_audio_settings));
        audioSettingsTask.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener<Boolean>() {
            @Override
            public void taskCompleted(AsyncTaskResult<Boolean> result) {
                if (result.getException() != null) {
                    showMessage(result.getException().getMessage(), true);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("device_configuration", deviceConfiguration);
                            setResult(Activity.RESULT_OK, returnIntent);
                            finish();
                        }
                    });
                }
            }
        });
        audioSettingsTask.execute(new AudioOptions[]{deviceConfiguration.getAudioOptions()});
    }

    @Override
    public void onBackPressed(View v) {
        // No data is sent back, so the caller keeps its earlier configuration and drops the
        // changes made here.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

}
