/*
 * Provides the same HTML helpers as the bit4utils StringUtils, plus a formatter for serial
 * numbers.
 */
@file:JvmName("StringUtils")

package com.belvovio.ddna.controller.extensions

import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.N
import android.text.Html
import android.text.Spanned

fun String.stripHtmlTags(): String {
    @Suppress("DEPRECATION")
    return if (SDK_INT >= N) Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY).toString() else Html.fromHtml(this).toString()
}

fun String.toHtmlSpan(): Spanned {
    return if (SDK_INT >= N) Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(this)
}

/**
 * Puts a space after every two characters, then trims the space at the end. For example, "A1B2C"
 * becomes "A1 B2 C".
 */
fun String.formatSerialNumber() = this.replace(".{2}".toRegex(), "$0 ").trim()
