/*
 * Entry point installed in the service component. Through it, Hilt_SitesListService.inject fills
 * the fields of SitesListService.
 */
package com.belvovio.ddna.controller.service;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = SitesListService.class
)
@GeneratedEntryPoint
@InstallIn(ServiceComponent.class)
public interface SitesListService_GeneratedInjector {
  void injectSitesListService(SitesListService sitesListService);
}
