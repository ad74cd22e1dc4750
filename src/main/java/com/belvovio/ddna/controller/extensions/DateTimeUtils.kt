/*
 * Formats a Date in the given time zone. The default pattern is day/month/year, time, then the GMT
 * offset.
 */
@file:JvmName("DateTimeUtils")

package com.belvovio.ddna.controller.extensions

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@JvmOverloads
fun Date.formatDateTime(
    outputFormat: String? = "dd/MM/yyyy HH:mm:ss 'GMT'XXX",
    timeZone: TimeZone
): String {
    // A malformed pattern makes SimpleDateFormat throw, and the catch then returns four dashes.
    return try {
        SimpleDateFormat(outputFormat, Locale.getDefault()).apply {
            this.timeZone = timeZone
        }.format(this)
    } catch (ex: Exception) {
        "----"
    }
}
