/*
 * Supplies Retrofit services for two backends and an OkHttp client set up with a list of bundled
 * CA certificate file names. The shared httpClient is created lazily by build or by the reset-PIN
 * path, whichever runs first. It is then reused with the EnvironmentSelector from that first call,
 * and later selectors do not change it. The download-sites service gets its own client, built when
 * its service is first created and never stored in httpClient. Certificate setup failures come
 * back as JSONParserException carrying a connection-setup message.
 */
package com.belvovio.ddna.controller.networking

import android.content.Context

import com.belvovio.ddna.controller.exception.ErrorMessage
import com.belvovio.ddna.controller.utils.ConfigurationManager
import com.belvovio.ddna.controller.utils.JSONParser
import com.belvovio.ddna.core.Logger
import com.belvovio.ddna.view.newhome.network.api.DownloadSitesApiService
import com.belvovio.ddna.view.resetpin.network.api.ResetPinApiService
import com.google.gson.GsonBuilder

import java.io.IOException
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException

import kotlin.jvm.JvmStatic

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object CustomHttpClient {
    /**
     * Shared by build and createRetrofitForResetPinApi; once set it is never cleared in this
     * object.
     */
    private var httpClient: OkHttpClient? = null
    private var resetPinApiService : ResetPinApiService? = null
    private var downloadSitesApiService : DownloadSitesApiService? = null

    /**
     * Caches the service on the first call; the elvis fallback rebuilds only if the field is still
     * null after that assignment.
     */
    fun getDownloadSitesApiService(context: Context): DownloadSitesApiService {
        if (downloadSitesApiService == null)
            downloadSitesApiService =
                createRetrofitForDownloadSitesApi(context).create(DownloadSitesApiService::class.java)
        return downloadSitesApiService
            ?: createRetrofitForDownloadSitesApi(context).create(DownloadSitesApiService::class.java)
    }

    fun getResetPinApiService(
        context: Context,
        environmentSelector: EnvironmentSelector,
        baseUrl: String,
        forceRecreateApiService: Boolean? = false
    ): ResetPinApiService {
        // A null forceRecreateApiService counts as false; recreating switches to the new baseUrl
        // but keeps the cached httpClient, so only the routing changes, not the certificate setup.
        if (forceRecreateApiService == true || resetPinApiService == null)
            resetPinApiService = createRetrofitForResetPinApi(
                context = context,
                environmentSelector = environmentSelector,
                baseUrl = baseUrl
            ).create(ResetPinApiService::class.java)
        return resetPinApiService!!
    }

    /**
     * Uses a fixed base URL and only the Gson converter, and builds a fresh client with a null
     * selector each time it runs.
     */
    private fun createRetrofitForDownloadSitesApi(context: Context): Retrofit {
        return Retrofit.Builder().baseUrl("https://run.mocky.io/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(initializeHttpClient(
                context = context,
                environmentSelector = null
            ))
            .build()
    }

    private fun createRetrofitForResetPinApi(
        context: Context,
        environmentSelector: EnvironmentSelector?,
        baseUrl: String
    ): Retrofit {
        // If build ran first, its client is reused here even when this environmentSelector
        // differs.
        if(httpClient==null) httpClient = initializeHttpClient(
            context = context,
            environmentSelector = environmentSelector
        )
        // Lenient Gson accepts slightly malformed JSON, such as unquoted names, instead of
        // failing.
        val gson = GsonBuilder().setLenient().create()

        // Retrofit tries converters in the order they are added, so the scalars converter handles
        // String and primitive bodies as plain text and Gson takes everything else.
        return Retrofit.Builder().baseUrl(baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(httpClient!!)
            .build()
    }

    /**
     * JvmStatic lets Java callers write CustomHttpClient.build(...) directly; after the first call
     * the cached client is returned and the selector argument has no effect.
     */
    @JvmStatic
    fun build(context: Context, environmentSelector: EnvironmentSelector?): OkHttpClient {
        if (httpClient == null) {
            httpClient = initializeHttpClient(context, environmentSelector)
        }
        return this.httpClient!!
    }

    /**
     * With the flavour string passed from initializeHttpClient, no named case matches, so the
     * five-name else list is returned whatever the environment; env only matters in one named
     * branch, where a null env falls to its last entry.
     */
    private fun getCACertificateName(flavour: String, environmentSelector: EnvironmentSelector?, isAlternativeServerEnabled: Boolean): Array<String> {
        return when (flavour) {
            "moict" -> when (environmentSelector?.env) {
                "loc" -> arrayOf("jordan_gov_jo_loc.crt")
                "dev" -> arrayOf("jordan_gov_jo_dev.cer", "uanataca_root.cer")
                else -> arrayOf("jordan_gov_jo_prod.cer")
            }
            "animsa" -> arrayOf("root.cer", "sub.cer")
            "firmafacil" -> arrayOf("cj_new_root.cer", "cj_root.cer", "cj_sub.cer", "cj_loc.cer",
                "cj_dev_root.cer","cj_dev_sub.cer")
            else -> arrayOf("uanataca_root.cer", "uanataca_sub.cer", "uanataca_reset_pin_root.cer",
                "uanataca_reset_pin_sub.cer","uanataca_reset_pin_loc.cer")
        }
    }

    @Throws(JSONParser.JSONParserException::class, IOException::class)
    private fun initializeHttpClient(
        context: Context,
        environmentSelector: EnvironmentSelector?,
        pinCACertificate: Boolean = true
    ): OkHttpClient {
        Logger.debug("----- call initializeHttpClient()")
        Logger.debug("----- pinCACertificate: $pinCACertificate")
        try {
            val caCertificateName = getCACertificateName("bit4id", environmentSelector, ConfigurationManager.isAlternativeServerEnabled(context))
            // pinCACertificate defaults to true, and no caller in this object passes false.
            return CustomOkHttpClientBuilder.build(context, environmentSelector, pinCACertificate, caCertificateName)
        } catch (e: CertificateException) {
            Logger.error(e)
            e.printStackTrace()
            throw JSONParser.JSONParserException(ErrorMessage.CLOUD_SERVER_CONNECTION_SETUP_FAILED)
        } catch (e: NoSuchAlgorithmException) {
            Logger.error(e)
            e.printStackTrace()
            throw JSONParser.JSONParserException(ErrorMessage.CLOUD_SERVER_CONNECTION_SETUP_FAILED)
        } catch (e: KeyStoreException) {
            Logger.error(e)
            e.printStackTrace()
            throw JSONParser.JSONParserException(ErrorMessage.CLOUD_SERVER_CONNECTION_SETUP_FAILED)
        } catch (e: KeyManagementException) {
            Logger.error(e)
            e.printStackTrace()
            throw JSONParser.JSONParserException(ErrorMessage.CLOUD_SERVER_CONNECTION_SETUP_FAILED)
        }
    }
}
