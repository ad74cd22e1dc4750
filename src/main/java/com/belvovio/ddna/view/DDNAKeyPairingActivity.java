/*
 * Pairs a Bluetooth key device with the app, stores its profile and reads its certificates.
 * onCreate registers a broadcast receiver for discovery and loss events, checks that Bluetooth is
 * on, and, once location permission is granted, joins the scanner as an observer and starts
 * scanning. Both event sources feed deviceStatusChanged, which keeps the devices list and, when
 * the device reports pairing mode, opens AuthActivity for the PIN. onActivityResult then bonds the
 * device if needed and calls getCertificates, which saves or removes the profile and always
 * finishes the activity. currentStage tracks progress through these steps.
 */
package com.belvovio.ddna.view;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;


import com.belvovio.android.scardlibrary.manager.PreferencesManager;
import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.BluetoothScanner;
import com.belvovio.ddna.controller.manager.BluetoothServiceManager;
import com.belvovio.ddna.controller.security.CacheManager;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.CertificateTask;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.controller.task.PairingTask;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.model.DDNAKeyBit4idProfile;
import com.belvovio.ddna.model.DeviceProfile;
import com.belvovio.ddna.view.auth.AuthActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DDNAKeyPairingActivity extends TaskActivity implements BluetoothScanner.BluetoothScannerObserver {
    private final static String TAG = DDNAKeyPairingActivity.class.getName();
    /**
     * Devices seen so far, holding one entry per equals(); guarded by synchronized(devices)
     * because both the receiver and the scanner callback change it.
     */
    private final List<BluetoothScanner.BluetoothDeviceInfo> devices = new ArrayList<>();
    /**
     * Starts as POWER_ON, but onCreate sets GET_READY at once; only deviceStatusChanged and
     * onActivityResult change it after that.
     */
    private STAGE currentStage = STAGE.POWER_ON;
    /**
     * Taken from the launching intent; onActivityResult replaces it with the stored current
     * profile, which getCertificates then saves or removes.
     */
    private DeviceProfile selectedDevice;
    /**
     * Both actions go to deviceStatusChanged, with true only for the discovered action; an intent
     * without the "device_param" extra is ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("device_discovered_act") || action.equals("device_lost_act")) {
                    if (intent.getExtras() != null && intent.getExtras().containsKey("device_param")) {
                        BluetoothScanner.BluetoothDeviceInfo info = (BluetoothScanner.BluetoothDeviceInfo) intent.getExtras().get("device_param");
                        deviceStatusChanged(action.equals("device_discovered_act"), info);
                    }
                }
            }
        }
    };

    @Override
    public void onDeviceDiscovered(Boolean isDiscovered, BluetoothScanner.BluetoothDeviceInfo info) {
        // Only discoveries whose name and address both match selectedDevice get through; losses,
        // other devices and a null selectedDevice are dropped, unlike the receiver, which passes
        // any device.
        if (isDiscovered && (selectedDevice != null && info.getName().equals(selectedDevice.getName())) && info.getAddress().equals(selectedDevice.getAddress())) {
            deviceStatusChanged(true, info);
        }
    }

    @Override
    public void onStartDiscover() {
        Logger.error("START DISCOVERY", "STARTED");
    }

    @Override
    public void onStopDiscover() {
        Logger.error("STOP DISCOVERY", "STOPPED");
    }

    @Override
    public int compareTo(Object obj) {
        // Returns 0 for a ProfileTypeSelection instance and 1 for anything else, so the result is
        // never negative.
        return ProfileTypeSelection.class.isInstance(obj) ? 0 : 1;
    }

    @Override
    public void setupHeader(boolean showBackButton) {
        super.setupHeader(showBackButton);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ddnakey_pairing);
        // The stage is set before the receiver is registered, so the first broadcast is handled in
        // GET_READY, where only a device in pairing mode moves things on.
        changeStage(STAGE.GET_READY);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("device_discovered_act");
        intentFilter.addAction("device_lost_act");
        // Registered as not exported, so only broadcasts from this app reach the receiver; it is
        // unregistered in onDestroy. (androidx.core 1.3 has no ContextCompat.registerReceiver.)
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(receiver, intentFilter);
        // Only shows a dialog; onCreate keeps going and scanning starts even if Bluetooth is still
        // off.
        checkBluetooth();
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            // The "DigitalDNA-" key must match the one deviceStatusChanged uses when it passes
            // selectedDevice on to AuthActivity.
            selectedDevice = (DeviceProfile) intent.getExtras().get("DigitalDNA-");
        }
        // The observer is added and the scan started only when requestLocationPermissions returns
        // true.
        if (requestLocationPermissions(Constants.BLUETOOTH_PERMISSION_REQUEST_CODE)) {
            BluetoothScanner.addObserver(this);
            startScanner();
        }
        setupHeader(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes onCreate: the scanner observer and scan are stopped, and the receiver registered
        // there is unregistered.
        BluetoothScanner.removeObserver(this);
        stopScanner();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The AuthActivity request is launched from deviceStatusChanged; PIN_SUBMITTED means
        // authentication succeeded and a current profile with a PIN is stored.
        if (requestCode == Constants.AUTHENTICATION_REQUEST_CODE) {
            if (resultCode == Constants.PIN_SUBMITTED) {
                changeStage(STAGE.PAIRING);
                findViewById(R.id.progressBar2).setVisibility(View.GONE);
                // The stored current profile replaces the one passed in; the PIN comes from that
                // same profile.
                selectedDevice = (DeviceProfile) PrefUtils.getCurrentProfile();
                selectedDevice.setDeviceConfiguration();
                final String pin = PrefUtils.getCurrentProfile().getPin();
                BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(selectedDevice.getAddress());
                // Bonding runs only for BOND_NONE; a device that is already bonded or is bonding
                // goes straight to reading certificates.
                if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                    PairingTask pairingTask = new PairingTask(this, getString(R.string.pairing_in_progress));
                    pairingTask.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener<Boolean>() {
                        @Override
                        public void taskCompleted(AsyncTaskResult<Boolean> result) {
                            Exception ex = result.getException();
                            // Success needs both no exception and a true value; any other outcome
                            // resets the configuration, drops the profile and closes the screen.
                            if (null == ex && result.getValue()) {
                                getCertificates(pin);
                            } else {
                                PreferencesManager.resetConfiguration(DDNAKeyPairingActivity.this);
                                PrefUtils.removeProfile(selectedDevice);
                                showMessage(ex != null ? ex.getMessage() : getString(R.string.pairing_failed), true);
                                DDNAKeyPairingActivity.this.finish();
                            }
                        }
                    });
                    pairingTask.execute(bluetoothDevice.getName());
                } else {
                    getCertificates(pin);
                }
            } else {
                // Only RESULT_CANCELED resets the configuration and returns to POWER_ON; any other
                // result code leaves the stage at NEED_PIN.
                if (resultCode == RESULT_CANCELED) {
                    PreferencesManager.resetConfiguration(this);
                    changeStage(STAGE.POWER_ON);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Routes the system back key through onBackPressed(View), which goes to the default back
        // handling.
        onBackPressed(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed(View v) {
        super.onBackPressed();
    }

    /**
     * Synchronized on the activity; the transition is logged with its old and new names before the
     * field changes.
     */
    private synchronized void changeStage(final STAGE stage) {
        Logger.debug(TAG, String.format(Locale.getDefault(), "STAGE %s -> %s", currentStage.name(), stage.name()));
        currentStage = stage;
    }

    /**
     * Updates the list, then moves the stage on. Trace: in POWER_ON any event moves to NEED_PIN
     * without opening AuthActivity; in GET_READY only an event whose device reports isPairing()
     * opens it; from NEED_PIN or PAIRING events only change the list.
     */
    private void deviceStatusChanged(Boolean isDiscovered, BluetoothScanner.BluetoothDeviceInfo info) {
        synchronized (devices) {
            if (isDiscovered) {
                // Removing before adding moves a device that is seen again to the end and keeps it
                // from being listed twice.
                if (devices.contains(info)) {
                    devices.remove(info);
                }
                devices.add(info);
            } else {
                devices.remove(info);
            }
            if (STAGE.POWER_ON == currentStage) {
                changeStage(STAGE.NEED_PIN);
            } else {
                if (STAGE.GET_READY == currentStage && info.isPairing()) {
                    // The stage changes inside the lock, before the runnable is posted, so a
                    // second pairing-mode event cannot open AuthActivity a second time.
                    changeStage(STAGE.NEED_PIN);
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopScanner();
                            Intent intent = new Intent(DDNAKeyPairingActivity.this, AuthActivity.class);
                            // Earlier configuration, cache and the saved "signauthmethod" and
                            // "pin" values are cleared, so authentication starts from nothing
                            // stored.
                            if (PreferencesManager.isConfigured(DDNAKeyPairingActivity.this)) {
                                PreferencesManager.resetConfiguration(DDNAKeyPairingActivity.this);
                            }
                            FileUtils.clearMwCache(DDNAKeyPairingActivity.this.getBaseContext());
                            PrefUtils.remove("signauthmethod", DDNAKeyPairingActivity.this);
                            PrefUtils.remove("pin", DDNAKeyPairingActivity.this);
                            intent.putExtra("DigitalDNA-", selectedDevice);
                            startActivityForResult(intent, Constants.AUTHENTICATION_REQUEST_CODE);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the cache, then runs CertificateTask with the device and PIN; the completion listener
     * finishes the activity on every outcome.
     */
    private void getCertificates(String pin) {
        FileUtils.clearMwCache(getBaseContext());
        CertificateTask certificateTask = new CertificateTask(this, getString(R.string.reading_certificates));
        certificateTask.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener<Boolean>() {
            @Override
            public void taskCompleted(AsyncTaskResult<Boolean> result) {
                Exception ex = result.getException();
                // On an exception the configuration is reset, the profile removed and the error
                // shown.
                if (ex != null) {
                    PreferencesManager.resetConfiguration(DDNAKeyPairingActivity.this);
                    PrefUtils.removeProfile(selectedDevice);
                    showMessage(ex.getMessage(), true);
                } else {
                    if (result.getValue()) {
                        // On success the profile is saved and its certificates are cached under
                        // the device name; only a DDNAKeyBit4idProfile also updates the monitored
                        // regions and starts a background scan.
                        PrefUtils.saveProfile(selectedDevice);
                        List<CryptokiCertificate> certificates = selectedDevice.getCertificates();
                        CacheManager.getInstance().setCertificates(selectedDevice.getName(), certificates);
                        showMessage(getString(R.string.pairing_ok), false);
                        if (selectedDevice instanceof DDNAKeyBit4idProfile) {
                            BluetoothServiceManager.getInstance().updateMonitoredRegions(DDNAKeyPairingActivity.this);
                            BluetoothServiceManager.getInstance().startScan(getApplicationContext());
                        }
                    } else {
                        // A false result with no exception removes the profile but, unlike the
                        // exception case, leaves the configuration alone.
                        PrefUtils.removeProfile(selectedDevice);
                        showMessage(getString(R.string.pairing_failed), false);
                    }
                }
                DDNAKeyPairingActivity.this.finish();
            }
        });
        certificateTask.execute(selectedDevice, pin);
    }

    private void checkBluetooth() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // With no BluetoothManager the check is skipped; the adapter is only enabled if the user
        // presses OK.
        if (bluetoothManager != null) {
            final BluetoothAdapter adapter = bluetoothManager.getAdapter();
            if (!adapter.isEnabled()) {
                (new AlertDialog.Builder(this))
                        .setTitle(R.string.warning)
                        .setMessage(R.string.bluetooth_disabled)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                adapter.enable();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Stages in the order the flow uses them: GET_READY waits for pairing mode, NEED_PIN covers
     * authentication, PAIRING covers bonding and certificate reading.
     */
    private enum STAGE {
        POWER_ON, GET_READY, NEED_PIN, PAIRING
    }
}
