/*
 * A Hilt module in ViewModelComponent that gives view models the two use cases, each built over
 * the singleton SitesRepository. The providers carry no scope annotation, so every injection
 * creates a new use case instance.
 */
package com.belvovio.ddna.view.newhome.di.modules

import com.belvovio.ddna.view.newhome.repository.interfaces.SitesRepository
import com.belvovio.ddna.view.newhome.usecases.DownloadSitesListUseCase
import com.belvovio.ddna.view.newhome.usecases.GetLastModifiedUseCase

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ViewModelComponent

@Module
@InstallIn(ViewModelComponent::class)
object SiteListServiceModule {

    @Provides
    fun provideGetLastModifiedUseCase(repository: SitesRepository) = GetLastModifiedUseCase(repository)

    @Provides
    fun provideDownloadSitesListUseCase(repository: SitesRepository) = DownloadSitesListUseCase(repository)
}
