/*
 * Produces GetLastModifiedUseCase through the SiteListServiceModule singleton. It resolves
 * SitesRepository from its provider anew on each get call and hands it to the module method. The
 * static provide method skips the provider and can be called with an existing repository.
 */
package com.belvovio.ddna.view.newhome.di.modules;

import com.belvovio.ddna.view.newhome.repository.interfaces.SitesRepository;
import com.belvovio.ddna.view.newhome.usecases.GetLastModifiedUseCase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SiteListServiceModule_ProvideGetLastModifiedUseCaseFactory implements Factory<GetLastModifiedUseCase> {
  private final Provider<SitesRepository> repositoryProvider;

  public SiteListServiceModule_ProvideGetLastModifiedUseCaseFactory(
      Provider<SitesRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public GetLastModifiedUseCase get() {
    return provideGetLastModifiedUseCase(repositoryProvider.get());
  }

  public static SiteListServiceModule_ProvideGetLastModifiedUseCaseFactory create(
      Provider<SitesRepository> repositoryProvider) {
    return new SiteListServiceModule_ProvideGetLastModifiedUseCaseFactory(repositoryProvider);
  }

  public static GetLastModifiedUseCase provideGetLastModifiedUseCase(SitesRepository repository) {
    // checkNotNullFromProvides throws NullPointerException when the module returns null, so
    // consumers never receive a null use case.
    return Preconditions.checkNotNullFromProvides(SiteListServiceModule.INSTANCE.provideGetLastModifiedUseCase(repository));
  }
}
