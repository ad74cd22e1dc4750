/*
 * Stateless helpers for the new home screen. The first picks the bookmark country from the saved
 * language, then from the device locale, then takes the first available country. The second turns
 * typed text into a URL or a Google search URL, probing the network to decide, so it blocks the
 * calling thread. The third reports whether the system media documents provider is installed.
 */
package com.belvovio.ddna.view.newhome.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import com.belvovio.ddna.Constants
import com.belvovio.ddna.R
import com.belvovio.ddna.controller.utils.ConfigurationManager
import com.belvovio.ddna.controller.utils.PrefUtils

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale

class Utils {

    companion object {

        fun getCountryForBookmarks(context: Context): ConfigurationManager.COUNTRY {
            // When dynamic sites are enabled, the candidates come from the cached dynamic country
            // names; otherwise they come from the static configuration.
            val countries = if (ConfigurationManager.areDynamicSitesEnabled(context))
                ConfigurationManager.getCountries(
                    context,
                    PrefUtils.getCachedDynamicLinksCountriesNames()
                )
            else
                ConfigurationManager.getCountries(context)

            // Branches are tried in order, so the saved language (read with an empty default)
            // beats the device locale. For example, a saved Italian language returns IT even on an
            // es_PE device, as long as IT is in the list.
            return when {
                PrefUtils.getLanguage("") == context.getString(R.string.Italiano) && countries.contains(
                    ConfigurationManager.COUNTRY.IT
                ) -> ConfigurationManager.COUNTRY.IT
                PrefUtils.getLanguage("") == context.getString(R.string.Spagnolo) && countries.contains(
                    ConfigurationManager.COUNTRY.ES
                ) -> ConfigurationManager.COUNTRY.ES
                PrefUtils.getLanguage("") == context.getString(R.string.Es_Guatemala) && countries.contains(
                    ConfigurationManager.COUNTRY.ES_GT
                ) -> ConfigurationManager.COUNTRY.ES_GT
                PrefUtils.getLanguage("") == context.getString(R.string.Es_Peru) && countries.contains(
                    ConfigurationManager.COUNTRY.ES_PE
                ) -> ConfigurationManager.COUNTRY.ES_PE
                PrefUtils.getLanguage("") == context.getString(R.string.Es_Repubblica_Dominicana) && countries.contains(
                    ConfigurationManager.COUNTRY.ES_REP_DOM
                ) -> ConfigurationManager.COUNTRY.ES_REP_DOM
                // Locale strings are compared whole, so es_ES matches no branch and falls through
                // to the first listed country, which must exist or the indexing throws.
                Locale.getDefault().toString() == "it_IT" && countries.contains(
                    ConfigurationManager.COUNTRY.IT
                ) -> ConfigurationManager.COUNTRY.IT
                Locale.getDefault().toString() == "es_GT" && countries.contains(
                    ConfigurationManager.COUNTRY.ES_GT
                ) -> ConfigurationManager.COUNTRY.ES_GT
                Locale.getDefault().toString() == "es_PE" && countries.contains(
                    ConfigurationManager.COUNTRY.ES_PE
                ) -> ConfigurationManager.COUNTRY.ES_PE
                else -> countries[0]
            }
        }

        // Keeps https URLs, probes anything else that looks like a host with a HEAD request,
        // and falls back to a web search
        fun buildUrlOrGoogleResearch(url: String): String {
            var urlApp2 = url
            if (urlApp2.toLowerCase().startsWith("https://")) {
                return urlApp2
            }
            if (urlApp2.toLowerCase().startsWith("http://")) {
                urlApp2 = urlApp2.replace("http://".toLowerCase(), "")
            }
            return when {
                !urlApp2.contains(" ") && urlApp2.contains(".") -> {
                    val urlReverse: URL
                    try {
                        urlReverse = URL("http://$urlApp2");
                        val huc = urlReverse.openConnection() as HttpURLConnection

                        huc.connectTimeout = Constants.WEB_TIMEOUT

                        huc.requestMethod = "HEAD"

                        // Only a malformed URL or a failed connection leads to a search. Any HTTP
                        // status, even an error code, counts as reachable because the response
                        // code is never read.
                        huc.connect();

                        "http://$urlApp2"
                    } catch (e: MalformedURLException) {
                        "https://www.google.com/search?q=$urlApp2"
                    } catch (e: IOException) {
                        "https://www.google.com/search?q=$urlApp2"
                    }
                }
                else -> {
                    "https://www.google.com/search?q=$urlApp2"
                }
            }
        }

        fun isMediaProviderSupported(context: Context): Boolean {
            // Below KitKat the provider query is skipped and the result is false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                val manager = context.packageManager
                val providerInfos =
                    manager.queryIntentContentProviders(Intent("android.content.action.DOCUMENTS_PROVIDER"), 0)
                for (info in providerInfos) {
                    if (info?.providerInfo != null) {
                        val authority = info.providerInfo.authority
                        // The authority is wrapped in a content URI so it can be compared through
                        // Uri.authority, and the first match ends the scan.
                        val providerUri = Uri.parse("content://$authority")
                        if (isMediaDocumentProvider(providerUri)) return true
                    }
                }
            }
            return false
        }

        private fun isMediaDocumentProvider(uri: Uri): Boolean =
            "com.android.providers.media.documents" == uri.authority
    }
}
