/*
 * A Hilt singleton module that builds one DownloadSitesApiHelper for the whole app. The helper
 * wraps the API service that CustomHttpClient creates from the application context, and
 * SitesListModule passes it on to the data source.
 */
package com.belvovio.ddna.view.newhome.di.modules

import android.content.Context

import com.belvovio.ddna.controller.networking.CustomHttpClient
import com.belvovio.ddna.view.newhome.network.api.DownloadSitesApiHelper

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object ApiSitesModule {

    @Provides
    @Singleton
    fun providesApiHelper(@ApplicationContext context: Context): DownloadSitesApiHelper =
        DownloadSitesApiHelper(CustomHttpClient.getDownloadSitesApiService(context))

}
