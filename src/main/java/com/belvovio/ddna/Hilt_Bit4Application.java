/*
 * Base of the application class: it builds the app-wide dependency component and injects the
 * application before the rest of startup runs. The component manager holds a supplier, and its
 * builder runs when the component is first requested, with this application as the application
 * context. onCreate fetches the component and injects the subclass instance.
 */
package com.belvovio.ddna;

import androidx.annotation.CallSuper;

import com.belvovio.ddna.core.BaseBit4idApplication;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * A generated base class to be extended by the @dagger.hilt.android.HiltAndroidApp annotated class. If using the Gradle plugin, this is swapped as the base class via bytecode transformation.
 */
public abstract class Hilt_Bit4Application extends BaseBit4idApplication implements GeneratedComponentManagerHolder {
  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerBit4Application_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_Bit4Application.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    // This is a known unsafe cast, but is safe in the only correct use case:
    // Bit4Application extends Hilt_Bit4Application
    ((Bit4Application_GeneratedInjector) generatedComponent()).injectBit4Application(UnsafeCasts.<Bit4Application>unsafeCast(this));
    // Injection comes first, so BaseBit4idApplication.onCreate and anything it starts can already
    // use the injected fields.
    super.onCreate();
  }
}
