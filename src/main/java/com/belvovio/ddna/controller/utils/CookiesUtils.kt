/*
 * Context extensions around the cookie store: the path of a "cookies" file in internal storage, a
 * wipe of both WebView's CookieManager and that file, and a read of cookie values through the jar
 * of a freshly built CustomHttpClient. Errors are logged, and the read then returns an empty list.
 */
@file:JvmName("CookiesUtils")

package com.belvovio.ddna.controller.utils

import android.content.Context
import android.webkit.CookieManager
import com.belvovio.ddna.controller.networking.CustomHttpClient
import com.belvovio.ddna.core.Logger
import java.io.File

fun Context.getCookieFilePath(): String {
    val file = File(filesDir, "cookies")
    return file.absolutePath
}

fun Context.removeAllCookies() {
    try {
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookies {}
        val cookieFile = File(getCookieFilePath())
        cookieFile.delete()
    } catch (e: Exception) {
        Logger.error(e)
    }
}

fun Context.getAllCookies(): List<String> {
    return try {
        val cookieJar = CustomHttpClient.build(this, null).cookieJar
        (cookieJar as CustomCookieJar).cookies

    } catch (e: Exception) {
        Logger.error(e)
        emptyList()
    }
}
