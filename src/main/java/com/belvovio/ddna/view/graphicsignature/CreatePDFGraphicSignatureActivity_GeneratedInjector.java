/*
 * Hilt entry point on the activity component. Hilt_CreatePDFGraphicSignatureActivity casts its
 * generated component to this interface and calls the method to fill the activity's injected
 * fields.
 */
package com.belvovio.ddna.view.graphicsignature;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = CreatePDFGraphicSignatureActivity.class
)
@GeneratedEntryPoint
@InstallIn(ActivityComponent.class)
public interface CreatePDFGraphicSignatureActivity_GeneratedInjector {
  void injectCreatePDFGraphicSignatureActivity(
      CreatePDFGraphicSignatureActivity createPDFGraphicSignatureActivity);
}
