/*
 * Reads and writes one integer, the last used format timestamp, in the app's default shared
 * preferences.
 */
package com.belvovio.ddna.core.helpers

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/**
 * Helper class to wrap calls to the app's custom shared preferences
 *
 */
class PreferencesHelper(context: Context) {

    private companion object {
        const val LAST_USED_FORMAT_TIMESTAMP = "__last_used_format_timestamp__"
    }
    private val settings = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Reads give -1 when nothing was stored; writes use apply(), so they reach disk
     * asynchronously.
     */
    var lastUsedFormatTimestamp
        get() = settings.getInt(LAST_USED_FORMAT_TIMESTAMP, -1)
        set(value) {
            val editor = settings.edit()
            editor.putInt(LAST_USED_FORMAT_TIMESTAMP, value)
            editor.apply()
        }
}
