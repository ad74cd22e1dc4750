/*
 * Builds SitesRepositoryImpl directly through its constructor, pulling a SitesDataSource from the
 * provider on each get call, so every call yields a new repository object.
 */
package com.belvovio.ddna.view.newhome.repository;

import com.belvovio.ddna.view.newhome.data.interfaces.SitesDataSource;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SitesRepositoryImpl_Factory implements Factory<SitesRepositoryImpl> {
  private final Provider<SitesDataSource> dataSourceProvider;

  public SitesRepositoryImpl_Factory(Provider<SitesDataSource> dataSourceProvider) {
    this.dataSourceProvider = dataSourceProvider;
  }

  @Override
  public SitesRepositoryImpl get() {
    return newInstance(dataSourceProvider.get());
  }

  public static SitesRepositoryImpl_Factory create(Provider<SitesDataSource> dataSourceProvider) {
    return new SitesRepositoryImpl_Factory(dataSourceProvider);
  }

  /**
   * Static entry for callers that already hold a data source; it calls the constructor with that
   * value as given.
   */
  public static SitesRepositoryImpl newInstance(SitesDataSource dataSource) {
    return new SitesRepositoryImpl(dataSource);
  }
}
