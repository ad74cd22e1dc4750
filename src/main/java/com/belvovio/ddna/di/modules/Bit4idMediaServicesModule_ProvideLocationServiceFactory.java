/*
 * Dagger factory that builds a Bit4LocationManager from Bit4idMediaServicesModule.INSTANCE, taking
 * a Context from the injected provider every time get is called.
 */
package com.belvovio.ddna.di.modules;

import android.content.Context;

import com.belvovio.bms.bit4locationmanager.Bit4LocationManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class Bit4idMediaServicesModule_ProvideLocationServiceFactory implements Factory<Bit4LocationManager> {
  private final Provider<Context> contextProvider;

  public Bit4idMediaServicesModule_ProvideLocationServiceFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public Bit4LocationManager get() {
    // Nothing is cached, so every get asks the Context provider again and calls the module method
    // anew.
    return provideLocationService(contextProvider.get());
  }

  public static Bit4idMediaServicesModule_ProvideLocationServiceFactory create(
      Provider<Context> contextProvider) {
    return new Bit4idMediaServicesModule_ProvideLocationServiceFactory(contextProvider);
  }

  public static Bit4LocationManager provideLocationService(Context context) {
    // A null from the module method makes checkNotNullFromProvides throw instead of returning
    // null.
    return Preconditions.checkNotNullFromProvides(Bit4idMediaServicesModule.INSTANCE.provideLocationService(context));
  }
}
