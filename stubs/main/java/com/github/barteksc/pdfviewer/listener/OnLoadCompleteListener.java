// Stands in for com.github.barteksc:android-pdf-viewer's listener (not served by Maven Central): told the page count
// once a document is loaded.
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
