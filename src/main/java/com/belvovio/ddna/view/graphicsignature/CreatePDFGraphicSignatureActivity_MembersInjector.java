/*
 * injectMembers asks the provider for a location manager on each call and passes it to the static
 * injectLocationService. Code that already has an instance can call that helper directly.
 */
package com.belvovio.ddna.view.graphicsignature;

import com.belvovio.bms.bit4locationmanager.Bit4LocationManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Dagger members injector that fills CreatePDFGraphicSignatureActivity's location service field.
 */
public final class CreatePDFGraphicSignatureActivity_MembersInjector implements MembersInjector<CreatePDFGraphicSignatureActivity> {
  /**
   * The provider is kept rather than a resolved instance, so the dependency is only fetched when
   * injectMembers runs.
   */
  private final Provider<Bit4LocationManager> locationServiceProvider;

  public CreatePDFGraphicSignatureActivity_MembersInjector(Provider<Bit4LocationManager> locationServiceProvider) {
    this.locationServiceProvider = locationServiceProvider;
  }

  /**
   * Same as the constructor, as a static factory.
   */
  public static MembersInjector<CreatePDFGraphicSignatureActivity> create(
      Provider<Bit4LocationManager> locationServiceProvider) {
    return new CreatePDFGraphicSignatureActivity_MembersInjector(locationServiceProvider);
  }

  @Override
  public void injectMembers(CreatePDFGraphicSignatureActivity instance) {
    // A fresh get per injection; whether the instance is shared depends on the provider's binding
    // scope.
    injectLocationService(instance, locationServiceProvider.get());
  }

  public static void injectLocationService(CreatePDFGraphicSignatureActivity instance,
      Bit4LocationManager locationService) {
    // Writes the field directly, so locationService must not be private in CreatePDFGraphicSignatureActivity.
    instance.locationService = locationService;
  }
}
