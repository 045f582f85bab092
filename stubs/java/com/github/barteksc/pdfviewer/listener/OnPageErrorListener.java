/*
 * Replacement for AndroidPdfViewer's com.github.barteksc.pdfviewer.listener.OnPageErrorListener (the
 * registry does not serve AndroidPdfViewer): called for a page (0-based) that could not be rendered.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnPageErrorListener {
    void onPageError(int page, Throwable t);
}
