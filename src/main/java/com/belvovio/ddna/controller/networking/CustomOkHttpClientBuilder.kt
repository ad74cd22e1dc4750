/*
 * Single factory for the OkHttp client used against the app's servers. Every client gets the same
 * connect and read timeout, a cookie jar built on the context, and the user-agent interceptor.
 * With pinning on, the named certificates found in the assets root go into an empty key store. A
 * TLS context built from that store alone then replaces the system trust. If none of the names is
 * present, the system CAs stay in use and the fact is only logged.
 */
package com.belvovio.ddna.controller.networking

import android.content.Context
import com.belvovio.ddna.Constants
import com.belvovio.ddna.controller.networking.interceptors.UserAgentInterceptor
import com.belvovio.ddna.controller.utils.CustomCookieJar
import com.belvovio.ddna.core.Logger
import java.io.IOException
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * Builds the OkHttp client of the app's servers: cookies kept by [CustomCookieJar], the app's user agent, the web
 * timeout and, when [pinCACertificate] is set, TLS trusting only the named CA certificates found in the assets.
 */
object CustomOkHttpClientBuilder {

    @JvmStatic
    @Throws(CertificateException::class, NoSuchAlgorithmException::class, KeyStoreException::class,
        KeyManagementException::class, IOException::class)
    fun build(context: Context, environmentSelector: EnvironmentSelector?, pinCACertificate: Boolean,
              caCertificateNames: Array<String>): OkHttpClient {
        // WEB_TIMEOUT is read as milliseconds for both timeouts.
        val builder = OkHttpClient.Builder()
            .connectTimeout(Constants.WEB_TIMEOUT.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(Constants.WEB_TIMEOUT.toLong(), TimeUnit.MILLISECONDS)
            .cookieJar(CustomCookieJar(context))
            .addInterceptor(UserAgentInterceptor())
        if (pinCACertificate) {
            val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
            val factory = CertificateFactory.getInstance("X.509")
            // Only the assets root is listed, so certificate files must sit at the top level. A
            // name that is not found is skipped without an error.
            val assets = context.assets.list("")?.toSet().orEmpty()
            caCertificateNames.filter { it in assets }.forEach { name ->
                context.assets.open(name).use { keyStore.setCertificateEntry(name, factory.generateCertificate(it)) }
            }
            if (keyStore.size() > 0) {
                val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                    .apply { init(keyStore) }.trustManagers
                // A factory initialised with a key store normally offers an X509TrustManager.
                // first throws if there is none.
                val trustManager = trustManagers.first { it is X509TrustManager } as X509TrustManager
                val sslContext = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }
                builder.sslSocketFactory(sslContext.socketFactory, trustManager)
            } else {
                Logger.debug("----- env ${environmentSelector?.env}: none of ${caCertificateNames.toList()} in the assets, system CAs trusted")
            }
        }
        return builder.build()
    }
}
