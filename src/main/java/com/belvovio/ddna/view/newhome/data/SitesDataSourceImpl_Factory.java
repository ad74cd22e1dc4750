/*
 * Builds SitesDataSourceImpl objects for the dependency graph. It takes a Context and a
 * DownloadSitesApiHelper from their providers and passes both to the constructor. Each get call
 * asks both providers again and builds a new instance, so any scoping has to come from the
 * providers themselves.
 */
package com.belvovio.ddna.view.newhome.data;

import android.content.Context;

import com.belvovio.ddna.view.newhome.network.api.DownloadSitesApiHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SitesDataSourceImpl_Factory implements Factory<SitesDataSourceImpl> {
  private final Provider<Context> contextProvider;

  private final Provider<DownloadSitesApiHelper> downloadSitesApiHelperProvider;

  public SitesDataSourceImpl_Factory(Provider<Context> contextProvider,
      Provider<DownloadSitesApiHelper> downloadSitesApiHelperProvider) {
    this.contextProvider = contextProvider;
    this.downloadSitesApiHelperProvider = downloadSitesApiHelperProvider;
  }

  @Override
  public SitesDataSourceImpl get() {
    // The context provider is read before the helper provider, following Java's left-to-right
    // evaluation of arguments.
    return newInstance(contextProvider.get(), downloadSitesApiHelperProvider.get());
  }

  public static SitesDataSourceImpl_Factory create(Provider<Context> contextProvider,
      Provider<DownloadSitesApiHelper> downloadSitesApiHelperProvider) {
    return new SitesDataSourceImpl_Factory(contextProvider, downloadSitesApiHelperProvider);
  }

  public static SitesDataSourceImpl newInstance(Context context,
      DownloadSitesApiHelper downloadSitesApiHelper) {
    return new SitesDataSourceImpl(context, downloadSitesApiHelper);
  }
}
