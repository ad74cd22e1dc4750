/*
 * Injects CreatePDFGraphicSignatureActivity's fields before any onCreate body runs, using an
 * activity component created lazily on first use. It also supplies Hilt's default ViewModel
 * factory, so ViewModels requested through the default provider can be injected.
 */
package com.belvovio.ddna.view.graphicsignature;

import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * A generated base class to be extended by the @dagger.hilt.android.AndroidEntryPoint annotated class. If using the Gradle plugin, this is swapped as the base class via bytecode transformation.
 */
public abstract class Hilt_CreatePDFGraphicSignatureActivity extends com.belvovio.ddna.view.TaskActivity implements GeneratedComponentManagerHolder {
  /**
   * volatile lets the double-checked creation below publish a fully built manager to other
   * threads.
   */
  private volatile ActivityComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @CallSuper
  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    // Runs before super.onCreate, so the injected fields are ready for TaskActivity's onCreate and
    // for the subclass code after its super call.
    inject();
    super.onCreate(savedInstanceState);
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  protected ActivityComponentManager createComponentManager() {
    return new ActivityComponentManager(this);
  }

  @Override
  public final ActivityComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected void inject() {
    // The flag turns repeat calls into no-ops, so the fields are injected once per instance.
    if (!injected) {
      injected = true;
      ((CreatePDFGraphicSignatureActivity_GeneratedInjector) this.generatedComponent()).injectCreatePDFGraphicSignatureActivity(UnsafeCasts.<CreatePDFGraphicSignatureActivity>unsafeCast(this));
    }
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return DefaultViewModelFactories.getActivityFactory(this);
  }
}
