/*
 * Declares the injection method for Bit4Application; SingletonC implements it, so the root
 * component can fill the application's injected members.
 */
package com.belvovio.ddna;

import dagger.hilt.InstallIn;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = Bit4Application.class
)
@GeneratedEntryPoint
@InstallIn(SingletonComponent.class)
public interface Bit4Application_GeneratedInjector {
  void injectBit4Application(Bit4Application bit4Application);
}
