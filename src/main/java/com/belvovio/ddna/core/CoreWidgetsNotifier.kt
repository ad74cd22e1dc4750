package com.belvovio.ddna.core

import android.content.Context
import android.content.Intent

/**
 * Lets library screens tell the app that the home-screen widget must be refreshed (the app's
 * UpdatesBroadcastReceiver listens for this action).
 */
object CoreWidgetsNotifier {
    @JvmStatic
    fun notifyToForceRefresh(context: Context) {
        context.sendBroadcast(Intent("com.belvovio.actions.widgets_update").setPackage(context.packageName))
    }
}
