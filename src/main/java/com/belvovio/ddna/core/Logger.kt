/*
 * Sends debug messages to the Crashlytics log and errors to Crashlytics as logged exceptions, with
 * the string error forms funneling into the Throwable one.
 */
package com.belvovio.ddna.core

import com.crashlytics.android.Crashlytics

/**
 * Single file defines internal Logger
 *
 */
object Logger {

    private const val TAG = "APPDDNAKEY-RELEASE"

    @JvmStatic
    fun debug(msg: String) {
        Crashlytics.log(msg)
    }

    @JvmStatic
    fun debug(tag: String, msg: String) {
        Crashlytics.log(msg)
    }

    @JvmStatic
    fun error(tag: String, msg: String) {
        error(msg)
    }

    @JvmStatic
    fun error(msg: String) {
        // Wrapping the text in an Exception lets Crashlytics record it as a non-fatal report.
        error(Exception(msg))
    }

    @JvmStatic
    fun error(throwable: Throwable) {
        Crashlytics.logException(throwable)
    }

}
