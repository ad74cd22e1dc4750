/*
 * Creates DownloadSitesListUseCase through its constructor, asking the SitesRepository provider
 * for a repository on each get call and wrapping it in a new use case. create is what the graph
 * uses to hold the provider, while newInstance takes a ready repository.
 */
package com.belvovio.ddna.view.newhome.usecases;

import com.belvovio.ddna.view.newhome.repository.interfaces.SitesRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DownloadSitesListUseCase_Factory implements Factory<DownloadSitesListUseCase> {
  private final Provider<SitesRepository> sitesRepositoryProvider;

  public DownloadSitesListUseCase_Factory(Provider<SitesRepository> sitesRepositoryProvider) {
    this.sitesRepositoryProvider = sitesRepositoryProvider;
  }

  @Override
  public DownloadSitesListUseCase get() {
    return newInstance(sitesRepositoryProvider.get());
  }

  public static DownloadSitesListUseCase_Factory create(
      Provider<SitesRepository> sitesRepositoryProvider) {
    return new DownloadSitesListUseCase_Factory(sitesRepositoryProvider);
  }

  public static DownloadSitesListUseCase newInstance(SitesRepository sitesRepository) {
    return new DownloadSitesListUseCase(sitesRepository);
  }
}
