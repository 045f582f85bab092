/*
 * Replacement for AndroidPdfViewer's com.github.barteksc.pdfviewer.PDFView (the registry does not
 * serve AndroidPdfViewer). Renders every page of a PDF file with android.graphics.pdf.PdfRenderer
 * into a bitmap as wide as the view and shows the pages one under the other in a vertical scroll,
 * with the given spacing. Reports the load, the page that comes into view, and pages that fail.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.File;

public class PDFView extends FrameLayout {
    private static final String TAG = "PDFView";

    private final ScrollView scrollView;
    private final LinearLayout pages;
    private Configurator shown;
    private Configurator pending;
    private int pageCount;
    private int currentPage = -1;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrollView = new ScrollView(context);
        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(pages, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        scrollView.getViewTreeObserver().addOnScrollChangedListener(this::updateCurrentPage);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (pending != null && w > 0) {
            final Configurator configurator = pending;
            pending = null;
            // Not inside the layout pass that reported the size.
            post(() -> load(configurator));
        }
    }

    private void load(Configurator configurator) {
        if (shown != null && shown.scrollHandle != null) removeView(shown.scrollHandle);
        pages.removeAllViews();
        pageCount = 0;
        currentPage = -1;
        shown = configurator;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width <= 0) {
            // Rendered once the view knows its width.
            pending = configurator;
            return;
        }
        ParcelFileDescriptor fd = null;
        PdfRenderer renderer = null;
        try {
            fd = ParcelFileDescriptor.open(configurator.file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(fd);
            pageCount = renderer.getPageCount();
            int spacing = Math.round(configurator.spacing * getResources().getDisplayMetrics().density);
            // All pages are rendered here, up front and on the calling thread, into full-width
            // bitmaps; AndroidPdfViewer instead renders pages in the background as they come into
            // view.
            for (int i = 0; i < pageCount; i++) {
                ImageView image = new ImageView(getContext());
                image.setScaleType(ImageView.ScaleType.FIT_XY);
                image.setAdjustViewBounds(true);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                if (i > 0) lp.topMargin = spacing;
                try {
                    PdfRenderer.Page page = renderer.openPage(i);
                    Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, width * page.getHeight() / page.getWidth()), Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    page.close();
                    image.setImageBitmap(bitmap);
                } catch (RuntimeException e) {
                    if (configurator.onPageErrorListener != null) configurator.onPageErrorListener.onPageError(i, e);
                }
                pages.addView(image, lp);
            }
        } catch (Exception | LinkageError e) {
            // LinkageError: a host without pdfium's native side (Robolectric) fails inside PdfRenderer
            Log.e(TAG, "cannot open " + configurator.file, e);
            return;
        } finally {
            try {
                if (renderer != null) renderer.close();
                if (fd != null) fd.close();
            } catch (Exception ignored) {
            }
        }
        if (configurator.scrollHandle != null) {
            addView(configurator.scrollHandle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        // loadComplete runs synchronously inside load(), or inside the runnable posted once the
        // view has a width, whereas AndroidPdfViewer reports it after decoding the document in the
        // background.
        if (configurator.onLoadCompleteListener != null) configurator.onLoadCompleteListener.loadComplete(pageCount);
        final int defaultPage = Math.max(0, Math.min(configurator.defaultPage, pageCount - 1));
        scrollView.post(() -> {
            if (pages.getChildCount() > defaultPage) scrollView.scrollTo(0, pages.getChildAt(defaultPage).getTop());
            updateCurrentPage();
        });
    }

    /** The page in view is the last one whose top is above the middle of the view. */
    private void updateCurrentPage() {
        if (shown == null || pages.getChildCount() == 0) return;
        int middle = scrollView.getScrollY() + scrollView.getHeight() / 2;
        int page = 0;
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (pages.getChildAt(i).getTop() <= middle) page = i;
        }
        if (page == currentPage) return;
        currentPage = page;
        if (shown.scrollHandle != null) shown.scrollHandle.setPageNum(page + 1);
        if (shown.onPageChangeListener != null) shown.onPageChangeListener.onPageChanged(page, pageCount);
    }

    public class Configurator {
        private final File file;
        private int defaultPage;
        private int spacing;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnPageChangeListener onPageChangeListener;
        private OnPageErrorListener onPageErrorListener;
        private DefaultScrollHandle scrollHandle;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            this.onPageChangeListener = listener;
            return this;
        }

        /** PdfRenderer has no switch for annotations: nothing to set. */
        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            this.onLoadCompleteListener = listener;
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle scrollHandle) {
            this.scrollHandle = scrollHandle;
            return this;
        }

        /** Space between pages, in dp. */
        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener listener) {
            this.onPageErrorListener = listener;
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}
