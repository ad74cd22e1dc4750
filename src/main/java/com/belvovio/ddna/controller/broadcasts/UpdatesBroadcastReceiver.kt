/*
 * Relays every broadcast it receives, whatever the intent's action or extras, into
 * DigitalDNAKeyWidgetProvider.sendRefreshBroadcast with the same context.
 */
package com.belvovio.ddna.controller.broadcasts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.belvovio.ddna.controller.DigitalDNAKeyWidgetProvider

/**
 * Receives "com.belvovio.actions.widgets_update" (sent by CoreWidgetsNotifier when what the home-screen widget
 * shows has changed) and has the widget redrawn.
 */
class UpdatesBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        DigitalDNAKeyWidgetProvider.sendRefreshBroadcast(context)
    }
}
