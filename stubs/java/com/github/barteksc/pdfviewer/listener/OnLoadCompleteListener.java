/*
 * Replacement for AndroidPdfViewer's com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener (the
 * registry does not serve AndroidPdfViewer): called once all pages are laid out, with their number.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
