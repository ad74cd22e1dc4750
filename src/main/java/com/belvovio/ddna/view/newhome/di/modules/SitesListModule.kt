/*
 * A Hilt singleton module that binds the sites interfaces to their implementations.
 * SitesDataSourceImpl gets the application context and the API helper, and SitesRepositoryImpl
 * wraps that single data source.
 */
package com.belvovio.ddna.view.newhome.di.modules

import android.content.Context

import com.belvovio.ddna.view.newhome.data.SitesDataSourceImpl
import com.belvovio.ddna.view.newhome.data.interfaces.SitesDataSource
import com.belvovio.ddna.view.newhome.network.api.DownloadSitesApiHelper
import com.belvovio.ddna.view.newhome.repository.SitesRepositoryImpl
import com.belvovio.ddna.view.newhome.repository.interfaces.SitesRepository

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object SitesListModule {

    /**
     * The singleton scope means every caller shares one allSitesList, so listSize reflects the
     * latest getList call made anywhere in the app.
     */
    @Provides
    @Singleton
    fun providesSitesDataSource(@ApplicationContext context: Context, downloadSitesApiHelper: DownloadSitesApiHelper): SitesDataSource {
        return SitesDataSourceImpl(context, downloadSitesApiHelper)
    }

    @Provides
    @Singleton
    fun providesSitesRepository(sitesDataSource: SitesDataSource): SitesRepository {
        return SitesRepositoryImpl(sitesDataSource)
    }
}
