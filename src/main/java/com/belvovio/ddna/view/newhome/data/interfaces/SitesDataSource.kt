/*
 * Declares the operations on sites: the remote Last-Modified lookup, the list download, the merged
 * local list with its size, and adding or deleting favourites.
 */
package com.belvovio.ddna.view.newhome.data.interfaces

import com.belvovio.ddna.model.Bookmark
import com.belvovio.ddna.view.newhome.model.DownloadSitesResult

interface SitesDataSource {
    val listSize: Int
    suspend fun getLastModified(url: String): String?
    suspend fun downloadSitesList(url: String): DownloadSitesResult
    fun getList():List<Bookmark>
    suspend fun addFav(label: String, url: String, icon: String): Boolean
    suspend fun deleteFav(url: String): Boolean
}
