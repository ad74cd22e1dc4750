/*
 * Supplies DownloadSitesApiHelper by calling the providesApiHelper method of the ApiSitesModule
 * singleton, with a Context taken from the provider on each get call.
 */
package com.belvovio.ddna.view.newhome.di.modules;

import android.content.Context;

import com.belvovio.ddna.view.newhome.network.api.DownloadSitesApiHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApiSitesModule_ProvidesApiHelperFactory implements Factory<DownloadSitesApiHelper> {
  private final Provider<Context> contextProvider;

  public ApiSitesModule_ProvidesApiHelperFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DownloadSitesApiHelper get() {
    return providesApiHelper(contextProvider.get());
  }

  public static ApiSitesModule_ProvidesApiHelperFactory create(Provider<Context> contextProvider) {
    return new ApiSitesModule_ProvidesApiHelperFactory(contextProvider);
  }

  public static DownloadSitesApiHelper providesApiHelper(Context context) {
    // Dagger's checkNotNullFromProvides throws NullPointerException if the module method returns
    // null, so a null helper never reaches dependents.
    return Preconditions.checkNotNullFromProvides(ApiSitesModule.INSTANCE.providesApiHelper(context));
  }
}
