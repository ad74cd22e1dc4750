/*
 * Rewrites each outgoing OkHttp request so that its User-Agent header carries the app marker, and
 * then passes the rebuilt request on down the chain.
 */
package com.belvovio.ddna.controller.networking.interceptors

import okhttp3.Interceptor
import okhttp3.Response

class UserAgentInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        val originalUserAgent = originalRequest.header("User-Agent")
        val userAgent = if(originalUserAgent != null) {
            // For example, "Foo" becomes "Foo - DigitalDNA-App". An agent that already holds the
            // marker is kept as it is, so the marker is never appended twice.
            val tmp = if(!originalUserAgent.contains(" - DigitalDNA-App")) {
                "$originalUserAgent - DigitalDNA-App"
            } else {
                originalUserAgent
            }

            tmp ?: "Android - DigitalDNA-App"
        } else {
            "Android - DigitalDNA-App"
        }

        val newRequest = originalRequest.newBuilder()
            .header("User-Agent", userAgent)
            .build()
        return chain.proceed(newRequest)
    }
}
