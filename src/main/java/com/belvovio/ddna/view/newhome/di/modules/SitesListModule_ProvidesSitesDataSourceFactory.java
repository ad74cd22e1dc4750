/*
 * Resolves the SitesDataSource interface binding by handing a Context and a DownloadSitesApiHelper
 * to the providesSitesDataSource method of the SitesListModule singleton. The factory for
 * SitesDataSourceImpl calls a constructor, but here the module decides which concrete type is
 * returned. This factory only wires the providers to the module and checks the result.
 */
package com.belvovio.ddna.view.newhome.di.modules;

import android.content.Context;

import com.belvovio.ddna.view.newhome.data.interfaces.SitesDataSource;
import com.belvovio.ddna.view.newhome.network.api.DownloadSitesApiHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SitesListModule_ProvidesSitesDataSourceFactory implements Factory<SitesDataSource> {
  private final Provider<Context> contextProvider;

  private final Provider<DownloadSitesApiHelper> downloadSitesApiHelperProvider;

  public SitesListModule_ProvidesSitesDataSourceFactory(Provider<Context> contextProvider,
      Provider<DownloadSitesApiHelper> downloadSitesApiHelperProvider) {
    this.contextProvider = contextProvider;
    this.downloadSitesApiHelperProvider = downloadSitesApiHelperProvider;
  }

  @Override
  public SitesDataSource get() {
    // Both providers are queried on every call, context first, so nothing is cached at this level.
    return providesSitesDataSource(contextProvider.get(), downloadSitesApiHelperProvider.get());
  }

  public static SitesListModule_ProvidesSitesDataSourceFactory create(
      Provider<Context> contextProvider,
      Provider<DownloadSitesApiHelper> downloadSitesApiHelperProvider) {
    return new SitesListModule_ProvidesSitesDataSourceFactory(contextProvider, downloadSitesApiHelperProvider);
  }

  public static SitesDataSource providesSitesDataSource(Context context,
      DownloadSitesApiHelper downloadSitesApiHelper) {
    // A null from the module aborts with NullPointerException.
    return Preconditions.checkNotNullFromProvides(SitesListModule.INSTANCE.providesSitesDataSource(context, downloadSitesApiHelper));
  }
}
