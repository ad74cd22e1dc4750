/*
 * Creates GetLastModifiedUseCase objects through the constructor, taking a SitesRepository from
 * the provider at every get call. Two calls therefore give two use case instances, even when the
 * provider returns the same repository. newInstance builds one from a repository the caller
 * already has.
 */
package com.belvovio.ddna.view.newhome.usecases;

import com.belvovio.ddna.view.newhome.repository.interfaces.SitesRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GetLastModifiedUseCase_Factory implements Factory<GetLastModifiedUseCase> {
  private final Provider<SitesRepository> sitesRepositoryProvider;

  public GetLastModifiedUseCase_Factory(Provider<SitesRepository> sitesRepositoryProvider) {
    this.sitesRepositoryProvider = sitesRepositoryProvider;
  }

  @Override
  public GetLastModifiedUseCase get() {
    return newInstance(sitesRepositoryProvider.get());
  }

  public static GetLastModifiedUseCase_Factory create(
      Provider<SitesRepository> sitesRepositoryProvider) {
    return new GetLastModifiedUseCase_Factory(sitesRepositoryProvider);
  }

  public static GetLastModifiedUseCase newInstance(SitesRepository sitesRepository) {
    return new GetLastModifiedUseCase(sitesRepository);
  }
}
