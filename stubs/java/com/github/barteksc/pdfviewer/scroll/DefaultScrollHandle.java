/*
 * Replacement for AndroidPdfViewer's com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle (the
 * registry does not serve AndroidPdfViewer): a small label at the view's top right corner that
 * shows the number of the page in view.
 */
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class DefaultScrollHandle extends TextView {

    public DefaultScrollHandle(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFDDDDDD);
        background.setCornerRadius(4 * density);
        setBackground(background);
        setTextColor(Color.BLACK);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        setGravity(Gravity.CENTER);
        int padding = (int) (8 * density);
        setPadding(padding, padding / 2, padding, padding / 2);
    }

    /** page counts from 1. */
    public void setPageNum(int page) {
        setText(String.valueOf(page));
    }
}
