/*
 * Resolves the SitesRepository interface binding by taking a SitesDataSource from its provider and
 * passing it to the providesSitesRepository method of the SitesListModule singleton. When chained
 * with the data source factory, each get call here can trigger a new data source, helper and
 * context lookup unless those providers are scoped.
 */
package com.belvovio.ddna.view.newhome.di.modules;

import com.belvovio.ddna.view.newhome.data.interfaces.SitesDataSource;
import com.belvovio.ddna.view.newhome.repository.interfaces.SitesRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SitesListModule_ProvidesSitesRepositoryFactory implements Factory<SitesRepository> {
  private final Provider<SitesDataSource> sitesDataSourceProvider;

  public SitesListModule_ProvidesSitesRepositoryFactory(
      Provider<SitesDataSource> sitesDataSourceProvider) {
    this.sitesDataSourceProvider = sitesDataSourceProvider;
  }

  @Override
  public SitesRepository get() {
    return providesSitesRepository(sitesDataSourceProvider.get());
  }

  public static SitesListModule_ProvidesSitesRepositoryFactory create(
      Provider<SitesDataSource> sitesDataSourceProvider) {
    return new SitesListModule_ProvidesSitesRepositoryFactory(sitesDataSourceProvider);
  }

  public static SitesRepository providesSitesRepository(SitesDataSource sitesDataSource) {
    // Throws NullPointerException if the module returns null.
    return Preconditions.checkNotNullFromProvides(SitesListModule.INSTANCE.providesSitesRepository(sitesDataSource));
  }
}
