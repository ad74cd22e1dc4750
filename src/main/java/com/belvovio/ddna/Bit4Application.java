/*
 * Sets up process-wide state when the application starts and reacts to process and activity
 * lifecycle events. onCreate initialises configuration, logs a root check and clears old profile
 * preferences. It then registers a widget-update receiver and itself for activity callbacks, and
 * starts Bluetooth and background services as configuration allows. Process start and stop, seen
 * through ProcessLifecycleOwner, record a last-seen time, and when that time has expired, cookies
 * and profiles are wiped. activityStartedCount decides when the receiver is unregistered and
 * registered again.
 */
package com.belvovio.ddna;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belvovio.android.librootchecker.RootChecker;
import com.belvovio.android.scardlibrary.Configuration;
import com.belvovio.ble.BTReaderNG;
import com.belvovio.ddna.controller.PreferencesManager;
import com.belvovio.ddna.controller.broadcasts.UpdatesBroadcastReceiver;
import com.belvovio.ddna.controller.manager.BluetoothServiceManager;
import com.belvovio.ddna.controller.service.AppKilledService;
import com.belvovio.ddna.controller.service.SitesListService;
import com.belvovio.ddna.controller.service.UpdateCertificatesService;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.CookiesUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.model.Profile;

import dagger.hilt.android.HiltAndroidApp;

/**
 * This class maintain the Application global state.
 */
@HiltAndroidApp
public class Bit4Application extends Hilt_Bit4Application implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    /**
     * Static holder written by setSignActivity and read by getSignActivity; it keeps whatever
     * activity was last set.
     */
    private static Activity mSignctx;
    private UpdatesBroadcastReceiver updatesBroadcastReceiver;


    /**
     * Raised in onActivityCreated and lowered in onActivityDestroyed, so it counts live activities
     * rather than started ones. At zero or below, the receiver is released.
     */
    private int activityStartedCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        Configuration.initialize(this, BuildConfig.ADAPTERS);

        // With this observer added, onMoveToForeground and onMoveToBackground run on the
        // process-level ON_START and ON_STOP events rather than per activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        Logger.debug("################### checking is device rooted");
        // The result is only logged; nothing below depends on it.
        boolean isRooted = RootChecker.isDeviceRooted(this);

        Logger.debug("############################## isRooted: " + isRooted);

        PreferencesManager.setContext(mContext);

        //delete old credentials
        PrefUtils.clearCurrentProfileOldPreferences();

        activityStartedCount = 0;
        updatesBroadcastReceiver = new UpdatesBroadcastReceiver();
        // Unregistered when the last activity is destroyed; registered again with the next activity created.
        this.registerReceiver(updatesBroadcastReceiver, new IntentFilter("com.belvovio.actions.widgets_update"));
        registerActivityLifecycleCallbacks(this);

        BTReaderNG.init(BuildConfig.API_KEY);

        if (ConfigurationManager.isLocalDeviceSupported(this)) {
            BluetoothServiceManager.getInstance().startService(this);
        }

        startService(new Intent(this, AppKilledService.class));

        // A first launch only clears the first-time flag. Later launches set the updated flag
        // once, if it is not already set.
        if (PrefUtils.isFirstTime()) {
            PrefUtils.setFirstTime(false);
        } else if(!PrefUtils.isUpdated()){
            PrefUtils.setUpdated(true);
        }

        if (ConfigurationManager.areDynamicSitesEnabled(this)) {
            SitesListService.schedule(this);
        }

        // Certificate updates are scheduled only when the feature is enabled and at least one
        // profile is stored.
        if (ConfigurationManager.isAutoUpdateCertificatesEnabled(this) && !PrefUtils.loadProfiles().isEmpty()) {
            UpdateCertificatesService.Scheduler.schedule(this);
        }
    }

    public static Activity getSignActivity() {
        return mSignctx;
    }

    public static void setSignActivity(Activity ctx) {
        mSignctx = ctx;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        PrefUtils.updateLastSeen();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        Logger.debug("#### onMoveToForeground()");

        if (ConfigurationManager.isLastSeenLimitEnabled(this)) {
            // On expiry in single-profile mode, the first profile's login is saved before
            // removeAllProfiles runs; reversing that order would leave nothing to save.
            if (PrefUtils.lastSeenIsExpired(this)) {
                if (!ConfigurationManager.isMultipleProfilesSupported(this)) {
                    storeAuthenticationMethod();
                }

                CookiesUtils.removeAllCookies(this);
                PrefUtils.removeAllProfiles();
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.belvovio. bit4id.actions.widgets_update"));
                Logger.debug("#### authSessionExpired");
            }
        }
    }

    /**
     * Writes the first profile's method, name and PIN in encrypted form, but only when the method
     * is touch or touch_pin, ignoring case. Otherwise nothing is written.
     */
    private void storeAuthenticationMethod() {
        if (PrefUtils.hasProfiles()) {
            Profile profile = PrefUtils.loadProfiles().get(0);

            if (profile.getAuthMethod().equalsIgnoreCase("touch") || profile.getAuthMethod().equalsIgnoreCase("touch_pin")) {
                PrefUtils.storeEncrypted("LAST_AUTH_METHOD", profile.getAuthMethod(), this);
                PrefUtils.storeEncrypted("LAST_USERNAME", profile.getName(), this);
                PrefUtils.storeEncrypted("LAST_PIN", profile.getPin(), this);
            }
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
        activityStartedCount++;
        // A new receiver is registered only after onActivityDestroyed has released the old one,
        // which avoids registering twice.
        if (updatesBroadcastReceiver == null) {
            updatesBroadcastReceiver = new UpdatesBroadcastReceiver();
            this.registerReceiver(updatesBroadcastReceiver, new IntentFilter("com.belvovio.actions.widgets_update"));
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {

    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

        // With the toggle on and a key profile present, the Bluetooth service keeps running and
        // the two broadcasts are sent instead. Otherwise the service is stopped whenever any
        // activity is destroyed.
        if(PreferencesManager.getToggleStatusFindMeYourSmartphone() && PrefUtils.getDDNAKeyProfile()!=null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("stop_player_action");
            activity.sendBroadcast(broadcastIntent);

            Intent broadcastNotifyIntent = new Intent();
            broadcastNotifyIntent.setAction("notify_phone_found_action");
            activity.sendBroadcast(broadcastNotifyIntent);

        }else {
            BluetoothServiceManager.getInstance().stopService(this);
        }

        activityStartedCount--;
        // Any exception from unregistering is swallowed. Nulling the field lets the next
        // onActivityCreated register a fresh receiver.
        if (activityStartedCount <= 0) {
            try {
                this.unregisterReceiver(updatesBroadcastReceiver);
            } catch (Exception e) {

            }
            updatesBroadcastReceiver = null;
        }

    }
}
