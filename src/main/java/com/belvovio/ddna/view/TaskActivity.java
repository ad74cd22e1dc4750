/*
 * Base for the app's task screens: it ties each screen's lifecycle to a root check, to a local
 * broadcast that sends the user back to login, and to the bound Bluetooth scanner service. The
 * constructor builds the ServiceConnection and the receiver up front; onStart registers the
 * receiver and onDestroy removes it. When the connection fires, scannerService and
 * scannerServiceBound are set. The query methods go through waitForService before touching the
 * service and yield false or an empty list when it is not bound in time. The class also provides
 * shared navigation to Home and login, message screens, tab bar injection and keyboard hiding.
 */
package com.belvovio.ddna.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belvovio.android.librootchecker.RootChecker;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.HomeActivity;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.BluetoothScanner;
import com.belvovio.ddna.controller.manager.BluetoothServiceManager;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.core.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class TaskActivity extends BaseActivity {
    /**
     * Upper bound, in milliseconds, that each scanner query waits for the binding when called off
     * the main thread.
     */
    private final int SERVICE_TIMEOUT = 2000;

    /**
     * Read through isActive and written only by enableActivity, which also runs when the scanner
     * service connects.
     */
    protected boolean active = true;

    private BroadcastReceiver customBroadcastReceiver;


    private BluetoothScanner scannerService = null;
    private ServiceConnection mConnection;
    private Boolean scannerServiceBound = false;

    public TaskActivity() {
        super();

        // Created in the constructor, so the connection and the receiver exist before any
        // lifecycle callback uses them.
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is cast to BluetoothScanner.LocalBinder, so this connection only fits
                // a bind to BluetoothScanner.
                BluetoothScanner.LocalBinder binder = (BluetoothScanner.LocalBinder) service;
                TaskActivity.this.scannerService = binder.getService();
                TaskActivity.this.scannerService.startService();

                // The flag is raised after scannerService is assigned, so a caller that sees it
                // true finds the field set; the hook then runs and by default re-enables the
                // activity.
                scannerServiceBound = true;
                onScannerServiceConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared and the old service reference stays, but the queries
                // still return false because waitForService checks the flag first.
                scannerServiceBound = false;
            }
        };

        customBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action is matched case-insensitively; on a match the login screen opens with
                // request code 1002 and this screen finishes.
                if ("com.belvovio. bit4id.actions.widgets_update".equalsIgnoreCase(intent.getAction())) {
                    Logger.debug("### auth session expired");
                    goToLoginActivity(1002);
                    finish();
                }
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The root check runs on every start while security tasks are configured, not only when
        // the activity is first created.
        if(ConfigurationManager.areSecurityTasksEnabled(this))
            checkRootedDevice();

        // Registration repeats on each start, and registerIntentFilters unregisters first, so the
        // receiver is not registered twice.
        registerIntentFilters();
    }

    @Override
    protected void onResume() {
        super.onResume();
       hideNavigationBar();

    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug("onDestroyTaskActivity", "onDestroyTaskActivity");
        // Registration happens in onStart (replacing any earlier one) and removal in onDestroy.
        unregisterIntentFilters();

    }

    //CONTROLLI DI SICUREZZA.
    private void checkRootedDevice(){
        boolean isRooted = RootChecker.isDeviceRooted(this);
        if(isRooted)
            showRootedDeviceDialog();
    }

    private void showRootedDeviceDialog(){
        // The dialog cannot be cancelled, so back or an outside tap cannot dismiss it; the only
        // way out is the OK button, which ends the whole process with System.exit(0).
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.rooted_device_error_title)
                .setMessage(R.string.rooted_device_error_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        //Close the Activity
                        finish();

                        //Semi-graceful shutdown
                        System.exit(0);
                    }
                })
                .create()
                .show();
    }


    @Override
    public void onBackPressed(View view) {
        // Routes a layout click to the no-argument onBackPressed, so subclass overrides such as
        // the double-press rule also apply to the on-screen back button.
        onBackPressed();
    }

    protected void registerIntentFilters() {
        unregisterIntentFilters();
        LocalBroadcastManager.getInstance(this).registerReceiver(customBroadcastReceiver,
                new IntentFilter("com.belvovio. bit4id.actions.widgets_update"));
    }

    protected void unregisterIntentFilters(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(customBroadcastReceiver);
    }

    protected boolean isActive() {
        return active;
    }

    /**
     * Disabling hides the soft keyboard first, so no input stays open while the controls are
     * inactive.
     */
    protected void enableActivity(boolean enabled) {
        if (!enabled) {
            hideKeyboard();
        }

        active = enabled;
    }

    public void injectTabBar (int resId,boolean enableTabBar) {


        // Adds the bottom bar only when the container is empty and enabling was requested, so a
        // fragment already present there is not added a second time.
        if (getFragmentManager().findFragmentById(resId) == null && enableTabBar) {
            CustomBottomNavigationBar fragment = new CustomBottomNavigationBar();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(resId, fragment);
            transaction.setCustomAnimations(0, 0);
            transaction.commit();
        }
    }

    public void hideKeyboard() {
        // The content root is used only for its window token, which hideSoftInputFromWindow needs;
        // without a content view nothing happens.
        View view = findViewById(android.R.id.content);

        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null)
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

      hideNavigationBar();

    }

    @Override
    public void showMessage(String message, boolean isError) {
        // The two-argument form keeps this screen open and waits for the message result.
        showMessage(message, isError, false);
    }

    public void showMessage(String message, boolean isError, boolean hasBackToHome) {
        Intent intent = new Intent(this, ShowMessageActivity.class);
        intent.putExtra("ERROR", isError);
        intent.putExtra("MESSAGE", message);
        intent.putExtra("backtohome", hasBackToHome);
        // With hasBackToHome this activity finishes after launching the message; otherwise it
        // waits for a result with SHOW_MESSAGE_REQUEST_CODE, as BaseActivity.showMessage does.
        if (hasBackToHome) {
            startActivity(intent);
            finish();
        } else {
            startActivityForResult(intent, Constants.SHOW_MESSAGE_REQUEST_CODE);
        }
    }

    @Override
    public boolean navigateToActivity() {
      // Starts Home on top of the current stack without clearing it, and reports the navigation as
      // handled.
      startActivity(new Intent(this, HomeActivity.class));
      return true;
    }
    public void goToHome(View view) {

        // Already on HomeActivity: nothing to do.
        if( getClass().getName().equals(HomeActivity.class.getName() )) return;
        Intent intent = new Intent(this, HomeActivity.class);
        // NEW_TASK together with CLEAR_TASK discards every activity in the task, so Home becomes
        // the only screen and back cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void goToHomeFromButton(View view){
        goToHome(view);
    }

    //Controlla la connessione ad internet
    public boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when the service is missing, when there is no active network, or when that
        // network is not connected.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;

        return info != null && info.isConnected();
    }

    //Controlla che il profilo sia configurato
    public boolean isProfileConfigured() {
        return !PrefUtils.loadProfiles().isEmpty();
    }

    public void onScannerServiceConnected() {
        enableActivity(true);
    }
    public void enableBluetooth() {
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Request code 1 is the value that onActivityResult checks before it finishes enabling
            // through the scanner service.
            startActivityForResult(enableBtIntent, 1);
        }
    }

    public boolean isDeviceAvailable() {
        // Short-circuit: if the service is not bound in time, the scanner is never called and the
        // answer is false. The same holds for isDiscovering and isBluetoothEnabled.
        return waitForService(SERVICE_TIMEOUT) && scannerService.isDeviceAvailable();
    }

    public boolean isDiscovering() {
        return waitForService(SERVICE_TIMEOUT) && scannerService.isDiscovering();
    }

    public void unbindCurrentService() {
        // Guarded by the flag, so unbinding is tried only while a connection is held.
        if (scannerServiceBound)
            unbindService(mConnection);
    }

    public void startScanner() {
        if (ConfigurationManager.getBluetoothSupport(this)) {
            // Both calls use the application context rather than the activity, and they run only
            // when Bluetooth support is configured.
            BluetoothServiceManager.getInstance().startService(getApplicationContext());
            BluetoothServiceManager.getInstance().startScan(getApplicationContext());
        }
    }

    public void stopScanner() {
        // Stops what startScanner started; the scanner is reached through BluetoothServiceManager.
        if (ConfigurationManager.getBluetoothSupport(this)) {
            BluetoothServiceManager.getInstance().stopScan(getApplicationContext());
        }
    }

    public boolean isBluetoothEnabled() {
        return waitForService(SERVICE_TIMEOUT) && scannerService.isBluetoothEnabled();
    }

    public List<BluetoothScanner.BluetoothDeviceInfo> getDiscoveredDevices() {
        if (waitForService(SERVICE_TIMEOUT)) {
            return scannerService.getDiscoveredDevices();
        } else {
            // Returns a new empty list when the service is unreachable, so callers can iterate
            // without a null check.
            return new ArrayList<>();
        }
    }

    /**
     * Polls every 100 ms, blocking the calling thread up to timeout ms. ServiceConnection
     * callbacks arrive on the main thread, so on the main thread the current binding state is
     * returned without waiting; an interrupt is swallowed and polling continues.
     */
    private boolean waitForService(long timeout) {
        if (Looper.myLooper() == Looper.getMainLooper())
            return scannerServiceBound;

        Date now = new Date();
        long start = now.getTime();

        // With the 2000 ms SERVICE_TIMEOUT this is at most about twenty 100 ms sleeps, and it
        // stops as soon as the flag turns true.
        while (!scannerServiceBound && (new Date().getTime() - start < timeout)) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return scannerServiceBound;
    }

    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            Logger.debug(MainActivity.class.getName(), "RUNNING SERVICE: " + service.service.getClassName());
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            // Acts only on request code 1 with RESULT_OK: it then waits for the binding and asks
            // the scanner service to enable Bluetooth; any other result is ignored.
            if (Activity.RESULT_OK == resultCode && waitForService(SERVICE_TIMEOUT)) {
                scannerService.enableBluetooth();
            }
        }
    }

    protected void goToLoginActivity(int requestCode) {
        // Launched for a result, so the caller gets its request code back, for example 1002 from
        // the session receiver.
        Intent intent = new Intent(this, ProfileAuthenticationActivity.class);

        startActivityForResult(intent, requestCode);
    }

}
