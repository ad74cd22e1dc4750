/*
 * Produces DownloadSitesListUseCase through SiteListServiceModule rather than through the use
 * case's own constructor. It feeds the module a SitesRepository fetched from the provider on every
 * get call. create wraps a provider for the graph, while the static provide method lets callers
 * pass a repository directly.
 */
package com.belvovio.ddna.view.newhome.di.modules;

import com.belvovio.ddna.view.newhome.repository.interfaces.SitesRepository;
import com.belvovio.ddna.view.newhome.usecases.DownloadSitesListUseCase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SiteListServiceModule_ProvideDownloadSitesListUseCaseFactory implements Factory<DownloadSitesListUseCase> {
  private final Provider<SitesRepository> repositoryProvider;

  public SiteListServiceModule_ProvideDownloadSitesListUseCaseFactory(
      Provider<SitesRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public DownloadSitesListUseCase get() {
    return provideDownloadSitesListUseCase(repositoryProvider.get());
  }

  public static SiteListServiceModule_ProvideDownloadSitesListUseCaseFactory create(
      Provider<SitesRepository> repositoryProvider) {
    return new SiteListServiceModule_ProvideDownloadSitesListUseCaseFactory(repositoryProvider);
  }

  public static DownloadSitesListUseCase provideDownloadSitesListUseCase(SitesRepository repository) {
    // A null result from the module method fails fast here with NullPointerException instead of
    // being injected.
    return Preconditions.checkNotNullFromProvides(SiteListServiceModule.INSTANCE.provideDownloadSitesListUseCase(repository));
  }
}
