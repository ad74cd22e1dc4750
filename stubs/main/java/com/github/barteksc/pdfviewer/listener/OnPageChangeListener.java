// Stands in for com.github.barteksc:android-pdf-viewer's listener (not served by Maven Central): told the page shown.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
