/*
 * A started service that cannot be bound and exists only for onTaskRemoved. START_NOT_STICKY means
 * the system does not restart it after killing the process. When the task is removed, the
 * Bluetooth service is stopped unless the find-me toggle is on and a DDNA key profile exists. In
 * every case this service then stops itself.
 */
package com.belvovio.ddna.controller.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.belvovio.ddna.controller.PreferencesManager
import com.belvovio.ddna.controller.manager.BluetoothServiceManager
import com.belvovio.ddna.controller.utils.PrefUtils
import com.belvovio.ddna.core.Logger

/**
 * Started with the app, it learns when the user removes the app's task and then stops the Bluetooth service, as
 * the last destroyed activity would, unless find-me keeps it running for a paired key.
 */
class AppKilledService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onTaskRemoved(rootIntent: Intent?) {
        Logger.debug("#### app task removed")
        if (!(PreferencesManager.getToggleStatusFindMeYourSmartphone() && PrefUtils.getDDNAKeyProfile() != null)) {
            BluetoothServiceManager.getInstance().stopService(this)
        }
        stopSelf()
    }
}
