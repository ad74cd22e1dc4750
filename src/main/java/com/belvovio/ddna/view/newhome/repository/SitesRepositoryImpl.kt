/*
 * Implements the sites repository by handing every call unchanged to the injected SitesDataSource,
 * so results, nulls and errors all come from that source. Nothing is cached, mapped or retried
 * here. Use cases depend on the SitesRepository interface, and this class is the implementation
 * that injection supplies.
 */
package com.belvovio.ddna.view.newhome.repository

import com.belvovio.ddna.model.Bookmark
import com.belvovio.ddna.view.newhome.data.interfaces.SitesDataSource
import com.belvovio.ddna.view.newhome.model.DownloadSitesResult
import com.belvovio.ddna.view.newhome.repository.interfaces.SitesRepository

import javax.inject.Inject

class SitesRepositoryImpl @Inject constructor(private val dataSource: SitesDataSource): SitesRepository {

    /**
     * A null last-modified value from the data source is passed through as is.
     */
    override suspend fun getLastModified(url: String): String? = dataSource.getLastModified(url)

    override suspend fun downloadSitesList(url: String): DownloadSitesResult = dataSource.downloadSitesList(url)

    override suspend fun getList(): List<Bookmark> = dataSource.getList()

    override suspend fun addFav(label: String, url: String, icon: String): Boolean = dataSource.addFav(label, url, icon)

    override suspend fun deleteFav(url: String): Boolean = dataSource.deleteFav(url)
}
