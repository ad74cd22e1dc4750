/*
 * Fills the two use-case fields of SitesListService. Providers are stored rather than values, so
 * each injectMembers call takes a fresh get from each provider. Whether that yields a new instance
 * depends on the provider's scope. The static inject methods assign the fields directly.
 */
package com.belvovio.ddna.controller.service;

import com.belvovio.ddna.view.newhome.usecases.DownloadSitesListUseCase;
import com.belvovio.ddna.view.newhome.usecases.GetLastModifiedUseCase;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SitesListService_MembersInjector implements MembersInjector<SitesListService> {
  private final Provider<DownloadSitesListUseCase> downloadSitesListUseCaseProvider;

  private final Provider<GetLastModifiedUseCase> getLastModifiedUseCaseProvider;

  public SitesListService_MembersInjector(
      Provider<DownloadSitesListUseCase> downloadSitesListUseCaseProvider,
      Provider<GetLastModifiedUseCase> getLastModifiedUseCaseProvider) {
    this.downloadSitesListUseCaseProvider = downloadSitesListUseCaseProvider;
    this.getLastModifiedUseCaseProvider = getLastModifiedUseCaseProvider;
  }

  public static MembersInjector<SitesListService> create(
      Provider<DownloadSitesListUseCase> downloadSitesListUseCaseProvider,
      Provider<GetLastModifiedUseCase> getLastModifiedUseCaseProvider) {
    return new SitesListService_MembersInjector(downloadSitesListUseCaseProvider, getLastModifiedUseCaseProvider);
  }

  @Override
  public void injectMembers(SitesListService instance) {
    // The download use case is set before the last-modified one, and each value is obtained at
    // injection time, not at construction.
    injectDownloadSitesListUseCase(instance, downloadSitesListUseCaseProvider.get());
    injectGetLastModifiedUseCase(instance, getLastModifiedUseCaseProvider.get());
  }

  public static void injectDownloadSitesListUseCase(SitesListService instance,
      DownloadSitesListUseCase downloadSitesListUseCase) {
    // The field is written directly from outside the class, so it cannot be private or final in
    // SitesListService.
    instance.downloadSitesListUseCase = downloadSitesListUseCase;
  }

  public static void injectGetLastModifiedUseCase(SitesListService instance,
      GetLastModifiedUseCase getLastModifiedUseCase) {
    instance.getLastModifiedUseCase = getLastModifiedUseCase;
  }
}
