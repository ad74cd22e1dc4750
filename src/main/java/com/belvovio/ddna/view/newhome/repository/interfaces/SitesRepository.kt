/*
 * Suspend-only contract for the sites feature: a last-modified check and a list download by URL,
 * plus reading bookmarks and adding or removing favourites.
 */
package com.belvovio.ddna.view.newhome.repository.interfaces

import com.belvovio.ddna.model.Bookmark
import com.belvovio.ddna.view.newhome.model.DownloadSitesResult

interface SitesRepository {

    suspend fun getLastModified(url: String): String?

    suspend fun downloadSitesList(url: String): DownloadSitesResult

    suspend fun getList(): List<Bookmark>

    suspend fun addFav(label: String, url: String, icon: String): Boolean

    /**
     * Favourites are removed by URL alone, and the Boolean reports the outcome.
     */
    suspend fun deleteFav(url: String): Boolean
}
