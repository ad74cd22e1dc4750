/*
 * Turns HTML text into plain text or into a styled Spanned. On API 24 (N) and later it calls
 * Html.fromHtml with the legacy-mode flag, and below that it calls the one-argument form.
 */
@file:JvmName("StringUtils")

package com.belvovio.bit4utils.extensions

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
