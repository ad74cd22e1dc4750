/*
 * Date formatting extensions; the JvmName makes Java callers see them as static methods of
 * DateTimeUtils.
 */
@file:JvmName("DateTimeUtils")

package com.belvovio.bit4utils.extensions

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Date in the default locale's medium style. */
fun Date.formatDate(): String = DateFormat.getDateInstance(DateFormat.MEDIUM).format(this)

/** Time in the default locale's medium style. */
fun Date.formatTime(): String = DateFormat.getTimeInstance(DateFormat.MEDIUM).format(this)

/**
 * Builds a new SimpleDateFormat on every call, because that class is not thread-safe; an invalid
 * pattern throws IllegalArgumentException.
 */
fun Date.formatDateTime(pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(this)
