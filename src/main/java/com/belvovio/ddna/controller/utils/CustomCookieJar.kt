/*
 * Implements OkHttp's CookieJar with an in-memory map backed by an append-only text file at
 * getCookieFilePath. Each saved response cookie is appended to the file, put in the map and copied
 * into WebView's CookieManager, so WebView sends it too. On a request, the map is refilled from
 * the file only when it is empty, and only unexpired cookies matching the URL are returned.
 * Deleting the file, as removeAllCookies does, makes the next load clear the map.
 */
package com.belvovio.ddna.controller.utils

import android.content.Context
import android.webkit.CookieManager
import com.belvovio.ddna.core.Logger
import java.io.File
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class CustomCookieJar(
    private val context: Context
) : CookieJar {

    /**
     * Keyed by storingKey, so a newer cookie with the same name and domain replaces the older one.
     */
    private val cookieMap: MutableMap<String, Cookie> by lazy { mutableMapOf<String, Cookie>() }
    private val cookieManager: CookieManager by lazy { CookieManager.getInstance() }

    init {
        val file = File(context.getCookieFilePath())
        if(!file.exists()) {
            file.createNewFile()
        }
    }

    /**
     * Returns only the values, without names or attributes.
     */
    val cookies: List<String>
        get() = cookieMap.values.map { it.value }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // The file is read only while the map is empty; every line is parsed against the requested
        // URL, and lines that fail to parse are dropped. A logout deletes the file: the jar starts empty.
        if (!File(context.getCookieFilePath()).exists()) cookieMap.clear()
        else if(cookieMap.isEmpty()) {
            synchronized(this) {
                val file = File(context.getCookieFilePath())
                // Lines are in append order, so for a repeated key the newest line wins when the
                // map is filled.
                val cookies = file.readLines().mapNotNull {
                    Cookie.parse(url, it)
                }
                cookies.forEach { cookie ->
                    cookieMap[cookie.storingKey] = cookie
                }
            }
        }

        val cookies = mutableMapOf<String, Cookie>()

        cookieMap.forEach { (key, value) ->
            if (value.expiresAt > System.currentTimeMillis() && value.matches(url)) {
                cookies[key] = value
            }
        }

        return cookies.values.toList()
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        synchronized(this) {
            val file = File(context.getCookieFilePath())

            cookies.forEach { cookie ->
                file.appendText("${cookie}\n")
                cookieMap[cookie.storingKey] = cookie

                Logger.debug("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ domain: ${cookie.domain}")
                cookieManager.setCookie(cookie.domain, cookie.toString())
            }
        }
    }

    /**
     * Name and domain are joined with no separator, e.g. name "sid" and domain "example.com" give
     * "sidexample.com".
     */
    private val Cookie.storingKey: String
        get() {
            return "$name$domain"
        }
}
