/*
 * Holds a border rect, plus text and border paints sized from a pixels-per-millimetre density:
 * 0.05mm border width and 2mm text. Its render method draws nothing, so adding it to a chart list
 * has no visible effect.
 */
package com.calnenex.hrv.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class TextBox implements RenderAbleChart {

    private float mDpmm = 0; // 每毫米的像素
    private float mBorderLineWideMm = 0.05f; // 边框线宽 0.05mm
    private float mBorderLineWidePixels = 0;

    private float mTextSizeMm = 2.0f;
    private float mTextSizePixels = 0;
    private Paint textPaint = new Paint();
    private Paint borderPaint = new Paint();

    private Rect border = null;

    /**
     * Both paint sizes stay 0 until this is called.
     */
    public void setDpmm(float dpmm) {
        mDpmm = dpmm;

        mBorderLineWidePixels = mm2XPixelNums(mBorderLineWideMm);
        mTextSizePixels = mm2XPixelNums(mTextSizeMm);

        borderPaint.setStrokeWidth(mBorderLineWidePixels);
        textPaint.setTextSize(mTextSizePixels);
    }

    public void setRect(Rect rect) {
        border = rect;
    }

    /**
     * 将长度单位毫米转换为像素
     * @param numbers 长度单位，毫米
     * @return 转换后对应的像素值 pixel float
     */
    private float mm2XPixelNums(float numbers) {
        return mDpmm * numbers;
    }

    // 暂不绘制任何内容
    @Override
    public void render(Canvas canvas) {
    }
}
