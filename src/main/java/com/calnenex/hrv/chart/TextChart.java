/*
 * Draws one line of text at a millimetre position on a canvas. It is either a single string with a
 * chosen alignment, or a table row with the tag left-aligned at x0 and the value right-aligned at
 * x1 on the same baseline. render chooses the form only by whether a value is set. Positions and
 * font size stay in millimetres and are multiplied by the density at draw time, so setDpmm only
 * has to come before render.
 */
package com.calnenex.hrv.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 *
 * draw string both the left and the right.
 */
public class TextChart implements RenderAbleChart {

    private float mX0mm; // 文字左侧到左侧的距离
    private float mX1mm; // 数值右对齐位置到左侧的距离
    private float mYmm; // 文字上侧到顶部的距离
    private float mDpmm = 0; // 每毫米的像素
    private String mTag;
    private String mValue;//数值
    private int mColor = Color.BLACK;
    private float mFontSizeMm = 2.0f;
    private Paint.Align mAlign;

    @Override
    public void render(Canvas canvas) {
        // A null tag draws nothing. A value set by the table setText stays set, because the
        // single-string setText does not clear it, so later renders still draw a row.
        if (mValue == null && mTag != null) {
            drawString(canvas, mTag, mX0mm, mYmm, mFontSizeMm, mColor, mAlign);
        }
        if (mValue != null && mTag != null) {
            drawStringTable(canvas, mX0mm, mX1mm, mYmm, mTag, mValue, mFontSizeMm, mColor);
        }
    }

    public void setText(String tag, int color, float fontSizeMm, float x0mm, float ymm, Paint.Align align) {
        mTag = tag;
        mColor = color;
        mFontSizeMm = fontSizeMm;
        mAlign = align;
        mX0mm = x0mm;
        mYmm = ymm;
    }

    /**
     * 设置Table Text
     * @param tag
     * @param value
     * @param color
     * @param fontSizeMm
     * @param x0mm
     * @param x1mm
     * @param ymm
     */
    public void setText(String tag, String value, int color, float fontSizeMm, float x0mm, float x1mm, float ymm) {
        mTag = tag;
        mColor = color;
        mValue = value;
        mFontSizeMm = fontSizeMm;
        mX0mm = x0mm;
        mX1mm = x1mm;
        mYmm = ymm;
    }

    public void setDpmm(float dpmm) {
        mDpmm = dpmm;
    }

    private void drawStringTable(Canvas canvas, float x0, float x1, float y, String tag, String value, float fontSizeMm, int color) {
        drawString(canvas, tag, x0, y, fontSizeMm, color, Paint.Align.LEFT);
        drawString(canvas, value, x1, y, fontSizeMm, color, Paint.Align.RIGHT);
    }
    /**
     * 绘制单个文字
     * @param canvas
     * @param text 待写文字
     * @param x x坐标
     * @param y y坐标
     * @param fontSizeMm 要绘制的文字大小
     */
    protected void drawString(Canvas canvas, String text, float x, float y, float fontSizeMm, int color, Paint.Align align) {
        Paint textPaint = new Paint();
        textPaint.setColor(color);
        textPaint.setTextAlign(align);
        textPaint.setTextSize(fontSizeMm * mDpmm);
        // drawText treats y as the text baseline, so y places the baseline of the letters, not
        // their top.
        canvas.drawText(text, x * mDpmm, y * mDpmm, textPaint);
    }
}
