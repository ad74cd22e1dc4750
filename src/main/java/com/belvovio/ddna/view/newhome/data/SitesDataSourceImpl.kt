/*
 * Builds the site list from either cached dynamic links or the country's stored link string, then
 * appends the user's saved bookmarks. It also fetches the remote list and its Last-Modified header
 * through DownloadSitesApiHelper. The network calls return exceptions as values instead of
 * throwing them. getList keeps its result in allSitesList, which listSize reports. addFav and
 * deleteFav write straight to PrefUtils, so their changes appear in that list only after the next
 * getList.
 */
package com.belvovio.ddna.view.newhome.data

import android.content.Context

import com.belvovio.ddna.controller.utils.ConfigurationManager
import com.belvovio.ddna.controller.utils.PrefUtils
import com.belvovio.ddna.core.Logger
import com.belvovio.ddna.model.Bookmark
import com.belvovio.ddna.model.BookmarkCountry
import com.belvovio.ddna.model.BookmarksListModel
import com.belvovio.ddna.view.newhome.data.interfaces.SitesDataSource
import com.belvovio.ddna.view.newhome.model.DownloadSitesResult
import com.belvovio.ddna.view.newhome.network.api.DownloadSitesApiHelper
import com.belvovio.ddna.view.newhome.utils.Utils
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import javax.inject.Inject

class SitesDataSourceImpl @Inject constructor(private val context: Context,
                                              private val downloadSitesApiHelper: DownloadSitesApiHelper
): SitesDataSource {

    /**
     * Starts empty, so listSize is 0 until getList has run once.
     */
    private var allSitesList : MutableList<Bookmark> = mutableListOf()

    override val listSize: Int
        get() = allSitesList.size

    /**
     * On failure this returns null, which callers take as "no value" and skip the download.
     */
    override suspend fun getLastModified(url: String): String? {
        try {
            val response = downloadSitesApiHelper.getLastModified(url)
            return response.headers()["Last-Modified"]
        } catch (e: Exception) {
            return null
        }
    }

    override suspend fun downloadSitesList(url: String): DownloadSitesResult {
        val downloadSitesResult = ArrayList<BookmarkCountry>()
        try {
            val remoteSitesListResponse = downloadSitesApiHelper.getRemoteSitesList(url).body()
            // A null body gives an empty list with no error, not a failure.
            remoteSitesListResponse?.let { response ->
                response.countries.forEach { remoteBookmark ->
                    downloadSitesResult.add(remoteBookmark)
                }
            }
            return DownloadSitesResult(downloadSitesResult, null)
        } catch (e: Exception) {
            // Any exception comes back as a null list with the error set, so callers inspect the
            // result instead of catching.
            return DownloadSitesResult(null, e)
        }
    }


    override fun getList(): List<Bookmark> {
        val siteList = mutableListOf<Bookmark>()

        if (ConfigurationManager.areDynamicSitesEnabled(context)) {
            PrefUtils.getCachedDynamicLinks().forEach {country ->
                try {
                    // Both sides are compared in lower case, so a cached name "fr" would match a
                    // selected country printing as "FR", given a COUNTRY constant FR; a name with
                    // no constant makes valueOf throw.
                    if (ConfigurationManager.COUNTRY.valueOf(country.name.toUpperCase()).name.toLowerCase() == Utils.getCountryForBookmarks(context).toString().toLowerCase()) {
                        country.links.forEach { remoteBookmark ->
                            siteList.add(Bookmark(remoteBookmark.linkText, remoteBookmark.linkURL, remoteBookmark.linkLogo, false))
                        }
                    }
                } catch (e: IllegalArgumentException) {
                    // An unsupported name skips only that country; the others are still checked.
                    e.printStackTrace()
                    Logger.error("Paese ${country.name} non supportato")
                }
            }
        } else {
            siteList.addAll(getSitesListFromStringResources(Utils.getCountryForBookmarks(context)))
        }
        // The list is refilled in place and returned itself, so a list handed out by an earlier
        // call changes too.
        allSitesList.clear()
        allSitesList.addAll(siteList)
        val localBookmarksList = PrefUtils.loadBookmarks()
        allSitesList.addAll(localBookmarksList)
        return allSitesList
    }

    override suspend fun addFav(label: String, url: String, icon: String): Boolean {
        PrefUtils.saveBookmark(label, url, icon)
        // Always true; nothing from saveBookmark is checked.
        return true
    }

    override suspend fun deleteFav(url: String): Boolean {
        val bookmarks = PrefUtils.loadBookmarks()
        bookmarks.let {
            // Only the first exact URL match is removed, and the list is saved only when one was
            // found; the result is true either way.
            val bookmarkToDelete = it.firstOrNull{ it.url == url}
            bookmarkToDelete?.let {
                bookmarks.remove(bookmarkToDelete)
                PrefUtils.saveBookmarks(bookmarks)
            }
        }

        return true
    }

    private fun getSitesListFromStringResources(selectedCountry: ConfigurationManager.COUNTRY): List<Bookmark> {
        val sitesListAsString = ConfigurationManager.getLinks(selectedCountry, context)
        var sitesListWithoutLastComma = sitesListAsString

        // Close the JSON array and object of the stored links
        if(sitesListWithoutLastComma.isNotEmpty()) {
            // An empty string gets no brackets, so Gson returns null and an empty list is used;
            // malformed text makes fromJson throw, uncaught here.
            sitesListWithoutLastComma += "]}"
        }

        val gson: Gson = GsonBuilder().create()
        val sitesList = gson.fromJson(sitesListWithoutLastComma, BookmarksListModel::class.java)
        return sitesList?.sites ?: emptyList()
    }
}
