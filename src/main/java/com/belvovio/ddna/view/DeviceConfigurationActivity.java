/*
 * Shows the current device and its settings, read from the device with ReadConfigurationTask, and
 * draws a battery gauge. onCreate fills in the name and address, builds the list adapter on an
 * empty configuration and starts the read, whose result goes through setDeviceConfiguration. The
 * list items open the scheduling, energy and audio editors for a result, and onActivityResult
 * feeds any configuration they return back through setDeviceConfiguration.
 */
package com.belvovio.ddna.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.PreferencesManager;
import com.belvovio.ddna.controller.adapter.DeviceConfigurationAdapter;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.controller.task.ReadConfigurationTask;
import com.belvovio.ddna.model.BluetoothDeviceInfo;
import com.belvovio.ddna.model.DeviceConfiguration;

public class DeviceConfigurationActivity extends TaskActivity {
    private DeviceConfiguration deviceConfiguration;
    private DeviceConfigurationAdapter adapter;

    @Override
    public void setupHeader(boolean showBackButton) {
        super.setupHeader(showBackButton);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_configuration);
        injectTabBar(R.id.bottom_navigation, true);
        setupHeader(true);
        // With no current device only the error message is shown: no adapter, listener or read
        // task is created.
        BluetoothDeviceInfo info = PreferencesManager.getCurrentDevice();
        TextView deviceNameTextView = this.findViewById(R.id.device_name);
        TextView deviceAddressTextView = this.findViewById(R.id.device_address);
        if (info != null) {
            deviceNameTextView.setText(info.getName());
            deviceAddressTextView.setText(info.getAddress());
        }
        if (null == info) {
            showMessage(getString(R.string.device_not_configured), true);
        } else {
            // Empty placeholder until the read finishes; an editor opened before then receives
            // this empty configuration.
            deviceConfiguration = new DeviceConfiguration();
            adapter = new DeviceConfigurationAdapter(deviceConfiguration);
            adapter.setOnClickItemListener(new DeviceConfigurationAdapter.OnClickItemListener() {
                @Override
                public void onPowerOnIntervalItem() {
                    Intent intent = new Intent(DeviceConfigurationActivity.this, AlarmListActivity.class);
                    intent.putExtra("device_configuration", deviceConfiguration);
                    startActivityForResult(intent, Constants.POWERON_SCHEDULING_CONFIG_REQUEST);
                }

                @Override
                public void onEnergyProfileItem() {
                    Intent intent = new Intent(DeviceConfigurationActivity.this, EnergyProfileActivity.class);
                    intent.putExtra("device_configuration", deviceConfiguration);
                    startActivityForResult(intent, Constants.ENERGY_PROFILE_CONFIG_REQUEST);
                }

                @Override
                public void onAudioItem() {
                    Intent intent = new Intent(DeviceConfigurationActivity.this, DeviceAudioOptionsActivity.class);
                    intent.putExtra("device_configuration", deviceConfiguration);
                    startActivityForResult(intent, Constants.DEVICE_AUDIO_CONFIG_REQUEST);
                }
            });
            ListView listView = findViewById(R.id.listViewSettings);
            listView.setAdapter(adapter);
            ReadConfigurationTask readConfigTask = new ReadConfigurationTask(this, getString(R.string.device_configuration_reading));
            readConfigTask.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener<DeviceConfiguration>() {
                @Override
                public void taskCompleted(AsyncTaskResult<DeviceConfiguration> result) {
                    // A failed read shows the error and closes the screen; the list keeps the
                    // placeholder until then.
                    if (result.getException() != null) {
                        showMessage(result.getException().getMessage(), true);
                        finish();
                    } else {
                        setDeviceConfiguration(result.getValue());
                    }
                }
            });
            readConfigTask.execute();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Replaces the field and the adapter's data on the calling thread, then redraws the battery
     * widget on the UI thread.
     */
    private void setDeviceConfiguration(DeviceConfiguration deviceConfiguration) {
        this.deviceConfiguration = deviceConfiguration;
        adapter.setDeviceConfiguration(this.deviceConfiguration);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DeviceConfigurationActivity.this.findViewById(R.id.batteryContentLayout).setVisibility(View.VISIBLE);
                CircularProgressBar circularProgressBar = (CircularProgressBar) DeviceConfigurationActivity.this.findViewById(R.id.batteryWidget);
                circularProgressBar.setVisibility(View.VISIBLE);
                // high byte flags charging, low byte holds the charge percentage
                int level = (deviceConfiguration.getBatteryLevel() >> 8) & 0xFF;
                boolean isCharge = 1 == level;
                level = deviceConfiguration.getBatteryLevel() & 0xFF;
                circularProgressBar.setProgress(isCharge ? 100 : level);
                int color = DeviceConfigurationActivity.this.getResources().getColor(R.color.active);
                if (!isCharge) {
                    // Not charging: 0–20 uses the error color, 21–40 the warning color, and
                    // anything above 40 keeps the active color. Example: level 35 gives the
                    // warning color.
                    if (level <= 20) {
                        color = DeviceConfigurationActivity.this.getResources().getColor(R.color.error_color);
                    } else if ((level <= 40) && (level > 20)) {
                        color = DeviceConfigurationActivity.this.getResources().getColor(R.color.warning_color);
                    }
                } else {
                    TextView batteryLabel = DeviceConfigurationActivity.this.findViewById(R.id.batteryLabel);
                    batteryLabel.setText(R.string.device_in_charge);
                }
                circularProgressBar.setProgressColor(color);
                circularProgressBar.setTextColor(DeviceConfigurationActivity.this.getResources().getColor(R.color.colorSecondary));
                circularProgressBar.setTintColor(DeviceConfigurationActivity.this.getResources().getColor(R.color.colorPrimaryDark));
                if (isCharge) {
                    circularProgressBar.setProgressImage(R.drawable.ic_device_charge);
                    circularProgressBar.setProgressImageMargin(20, 0);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The three editors return a configuration only on success; a cancelled editor sends null
        // data and the current configuration stays.
        switch (requestCode) {
            case Constants.POWERON_SCHEDULING_CONFIG_REQUEST:
            case Constants.ENERGY_PROFILE_CONFIG_REQUEST:
            case Constants.DEVICE_AUDIO_CONFIG_REQUEST:
                if (data != null) {
                    if (data.hasExtra("device_configuration")) {
                        setDeviceConfiguration((DeviceConfiguration) data.getSerializableExtra("device_configuration"));
                    }
                }
                break;
            // Closes this screen when the request launched under SHOW_MESSAGE_REQUEST_CODE
            // returns.
            case Constants.SHOW_MESSAGE_REQUEST_CODE:
                finish();
                break;
        }
    }

}
