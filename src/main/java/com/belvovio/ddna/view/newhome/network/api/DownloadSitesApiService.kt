/*
 * Retrofit calls that take the full URL at call time through @Url; the HEAD call returns only
 * headers, so its body is Void.
 */
package com.belvovio.ddna.view.newhome.network.api

import com.belvovio.ddna.view.newhome.network.responses.RemoteSitesListResponse

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.Url

interface DownloadSitesApiService {

    @HEAD
    suspend fun getLastModified(@Url url: String): Response<Void>

    @GET
    suspend fun getRemoteSitesList(@Url url: String): Response<RemoteSitesListResponse>
}
