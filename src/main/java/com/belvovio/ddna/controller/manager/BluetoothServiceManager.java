/*
 * Process-wide singleton that owns the link to BluetoothScanner. startService starts the service
 * and binds to it through the application context, so the binding does not depend on any one
 * activity. Once connected, the local binder yields the scanner, which is told to start.
 * stopService undoes these steps in reverse order. The scan, find-me and region commands do not
 * use the binding.
 */
package com.belvovio.ddna.controller.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.controller.BluetoothScanner;

/**
 * Starts, binds and stops the BluetoothScanner service, and drives it through the broadcasts its
 * receiver handles.
 */
public class BluetoothServiceManager {
    private static BluetoothServiceManager instance;

    private BluetoothScanner scanner;
    /**
     * True only while a successful bindService has not been undone. It keeps startService from
     * binding twice.
     */
    private boolean bound = false;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // a host that connects without the service's binder (no service was created) leaves it unbound
            if (!(service instanceof BluetoothScanner.LocalBinder)) return;
            scanner = ((BluetoothScanner.LocalBinder) service).getService();
            scanner.startService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            scanner = null;
        }
    };

    /**
     * Synchronized so that two threads calling it first cannot create two managers.
     */
    public static synchronized BluetoothServiceManager getInstance() {
        if (instance == null) instance = new BluetoothServiceManager();
        return instance;
    }

    public void startService(Context context) {
        Context app = context.getApplicationContext();
        Intent intent = new Intent(app, BluetoothScanner.class);
        app.startService(intent);
        // Repeat calls start the service again but reuse the existing binding. A failed bind
        // leaves bound false, so a later call tries again.
        if (!bound)
            bound = app.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void stopService(Context context) {
        Context app = context.getApplicationContext();
        // The scanner is told to stop before unbinding, while the reference is still held.
        if (scanner != null) scanner.stopService();
        if (bound) {
            app.unbindService(connection);
            bound = false;
        }
        scanner = null;
        app.stopService(new Intent(app, BluetoothScanner.class));
    }

    public void startScan(Context context) {
        send(context, Constants.BLUETOOTH_START_SCAN_ACTION);
    }

    public void stopScan(Context context) {
        send(context, Constants.BLUETOOTH_STOP_SCAN_ACTION);
    }

    public void notifyPhoneFound(Context context) {
        send(context, Constants.BLUETOOTH_NOTIFY_PHONE_FOUND_ACTION);
    }

    public void updateMonitoredRegions(Context context) {
        send(context, Constants.BLUETOOTH_UPDATE_REGIONS_ACTION);
    }

    private void send(Context context, String action) {
        // setPackage limits delivery to receivers in this app.
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
    }
}
