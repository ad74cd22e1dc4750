/*
 * Declares one entry point that fills a FileSignerActivity instance with its injected
 * dependencies.
 */
package com.belvovio.ddna.view;

public interface FileSignerActivity_GeneratedInjector {
  void injectFileSignerActivity(FileSignerActivity fileSignerActivity);
}
