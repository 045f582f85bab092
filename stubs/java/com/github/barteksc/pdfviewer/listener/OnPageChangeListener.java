/*
 * Replacement for AndroidPdfViewer's com.github.barteksc.pdfviewer.listener.OnPageChangeListener (the
 * registry does not serve AndroidPdfViewer): called when another page (0-based) comes to the middle of the view.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
