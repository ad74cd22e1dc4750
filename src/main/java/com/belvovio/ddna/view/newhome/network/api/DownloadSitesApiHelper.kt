/*
 * Thin wrapper that forwards each call unchanged to the Retrofit service, returning the raw
 * Response so callers can read its status and headers themselves.
 */
package com.belvovio.ddna.view.newhome.network.api

import com.belvovio.ddna.view.newhome.network.responses.RemoteSitesListResponse

import retrofit2.Response

class DownloadSitesApiHelper(private val downloadSitesApiService: DownloadSitesApiService) {

    suspend fun getLastModified(url: String): Response<Void> =
        downloadSitesApiService.getLastModified(url)

    suspend fun getRemoteSitesList(url: String): Response<RemoteSitesListResponse> =
        downloadSitesApiService.getRemoteSitesList(url)
}
