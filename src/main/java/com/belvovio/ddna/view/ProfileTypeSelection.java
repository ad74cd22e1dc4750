/*
 * Lists the key devices the Bluetooth scanner finds, once location permission has been granted.
 * Tapping one builds a device profile, opens DDNAKeyPairingActivity with it, and closes this list.
 * Discovery callbacks update the adapter on the UI thread. A new scan clears the list.
 */
package com.belvovio.ddna.view;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.BluetoothScanner;
import com.belvovio.ddna.controller.ProfileFactory;
import com.belvovio.ddna.controller.adapter.RecyclerViewAdapter;
import com.belvovio.ddna.model.DeviceProfile;

/**
 * The keys discovered by the scanner; a tap starts DDNAKeyPairingActivity with the device's
 * profile in the "DigitalDNA-" extra.
 */
public class ProfileTypeSelection extends TaskActivity implements BluetoothScanner.BluetoothScannerObserver {

    /**
     * The shape of the tap callback the adapter calls with an error and the tapped device.
     */
    public interface OnDeviceClickedCompleteListener {
        void onComplete(Exception error, BluetoothScanner.BluetoothDeviceInfo device);
    }

    private RecyclerViewAdapter adapter;
    /** Set once a key is picked: this list then closes under the pairing screen, which goes on scanning. */
    private boolean pairing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_type_selection);
        setupHeader(true);
        adapter = new RecyclerViewAdapter(this, (error, device) -> {
            DeviceProfile profile = ProfileFactory.buildDeviceProfile(device.getName(), device.getAddress());
            // A null profile means ProfileFactory cannot build one from this name and address, so
            // the user stays on the list.
            if (profile == null) {
                showMessage(getString(R.string.device_not_supported), true);
                return;
            }
            // Set before finish() so onDestroy knows a pairing screen follows.
            pairing = true;
            startActivity(new Intent(this, DDNAKeyPairingActivity.class).putExtra("DigitalDNA-", profile));
            finish();
        });
        RecyclerView list = findViewById(R.id.devicesList);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        // Scanning starts right away only if permission is already granted. Otherwise it waits for
        // onRequestPermissionsResult.
        if (requestLocationPermissions(Constants.BLUETOOTH_PERMISSION_REQUEST_CODE)) {
            BluetoothScanner.addObserver(this);
            startScanner();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the last entry of grantResults decides whether scanning starts.
        if (requestCode == Constants.BLUETOOTH_PERMISSION_REQUEST_CODE && grantResults.length > 0
                && grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED) {
            BluetoothScanner.addObserver(this);
            startScanner();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering first stops discovery callbacks reaching this closing screen.
        BluetoothScanner.removeObserver(this);
        // Without a key profile the application stops the scanner as this list is destroyed, after the pairing
        // screen has started scanning: it is started again for that screen.
        if (pairing) startScanner();
    }

    @Override
    public void onDeviceDiscovered(final Boolean bAdd, final BluetoothScanner.BluetoothDeviceInfo info) {
        // Adapter changes are posted to the UI thread, whatever thread the scanner calls from.
        runOnUiThread(() -> {
            if (bAdd) adapter.addDevice(info);
            else adapter.removeDevice(info);
        });
    }

    @Override
    public void onStopDiscover() {
    }

    @Override
    public void onStartDiscover() {
        // Each new discovery run starts from an empty list.
        runOnUiThread(() -> adapter.clear());
    }

    @Override
    public int compareTo(Object obj) {
        // Returns 0 for a DDNAKeyPairingActivity and 1 for anything else.
        return DDNAKeyPairingActivity.class.isInstance(obj) ? 0 : 1;
    }
}
