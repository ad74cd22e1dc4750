/*
 * Dagger members injector for FileSignerActivity: it holds a provider of the location manager, and
 * injectMembers takes an instance from it and writes that instance into the activity's
 * locationService field.
 */
package com.belvovio.ddna.view;

import com.belvovio.bms.bit4locationmanager.Bit4LocationManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FileSignerActivity_MembersInjector implements MembersInjector<FileSignerActivity> {
  private final Provider<Bit4LocationManager> locationServiceProvider;

  public FileSignerActivity_MembersInjector(Provider<Bit4LocationManager> locationServiceProvider) {
    this.locationServiceProvider = locationServiceProvider;
  }

  public static MembersInjector<FileSignerActivity> create(
      Provider<Bit4LocationManager> locationServiceProvider) {
    return new FileSignerActivity_MembersInjector(locationServiceProvider);
  }

  @Override
  public void injectMembers(FileSignerActivity instance) {
    // get is called on every injection, so whether activities share one instance depends on the
    // provider's scope.
    injectLocationService(instance, locationServiceProvider.get());
  }

  /**
   * Static, so the field can be set directly from an existing instance without going through the
   * provider.
   */
  public static void injectLocationService(FileSignerActivity instance,
      Bit4LocationManager locationService) {
    instance.locationService = locationService;
  }
}
