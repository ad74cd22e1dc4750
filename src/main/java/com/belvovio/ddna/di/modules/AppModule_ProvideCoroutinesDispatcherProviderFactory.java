/*
 * Dagger factory that hands out the CoroutinesDispatcherProvider from AppModule.INSTANCE. It has
 * no dependencies, so one shared factory instance serves every caller.
 */
package com.belvovio.ddna.di.modules;

import com.belvovio.bit4utils.coroutines.CoroutinesDispatcherProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideCoroutinesDispatcherProviderFactory implements Factory<CoroutinesDispatcherProvider> {
  @Override
  public CoroutinesDispatcherProvider get() {
    return provideCoroutinesDispatcherProvider();
  }

  public static AppModule_ProvideCoroutinesDispatcherProviderFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutinesDispatcherProvider provideCoroutinesDispatcherProvider() {
    // checkNotNullFromProvides throws when the module returns null, so callers never receive null.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCoroutinesDispatcherProvider());
  }

  /**
   * The holder class defers building the singleton until create first runs.
   */
  private static final class InstanceHolder {
    private static final AppModule_ProvideCoroutinesDispatcherProviderFactory INSTANCE = new AppModule_ProvideCoroutinesDispatcherProviderFactory();
  }
}
