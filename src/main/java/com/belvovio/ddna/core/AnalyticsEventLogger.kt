package com.belvovio.ddna.core

import android.content.Context
import com.belvovio.ddna.model.GAnalyticsEvent
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker

/**
 * Sends event data to Google Analytics.
 *
 * @param context our application's context
 * @param trackerId Google's tracking id
 */
class AnalyticsEventLogger(context: Context, trackerId: Int) {

    private val analytics = GoogleAnalytics.getInstance(context)

    /**
     * The tracker is built on first use, so constructing the logger never creates one; a bad
     * trackerId only shows up at the first log call.
     */
    private val tracker: Tracker by lazy { analytics.newTracker(trackerId) }

    /**
     * Sends the event containing the needed parameters to Google Analytics.
     * @param event the event containing the underlying params
     */
    fun log(event: GAnalyticsEvent) {
        tracker.send(event.params)
    }

}
