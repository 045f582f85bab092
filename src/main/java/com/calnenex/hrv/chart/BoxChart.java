/*
 * Draws a rectangular outline on a Canvas from a position, size and stroke width given in
 * millimetres. setBox stores the colour, stroke and edges, and render passes them through drawBox
 * to drawRect, which draws four separate lines with a new Paint on each call. Every value is
 * multiplied by the factor from setDpmm at draw time, so setDpmm must come before render, or the
 * box and stroke collapse to 0.
 */
package com.calnenex.hrv.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

public class BoxChart implements RenderAbleChart {
    private float mLineSizeMm = 0.05f;
    private int mColor = 0xFF000000;
    private float mLeftMm;
    private float mTopMm;
    private float mRightMm;
    private float mBottomMm;

    private float mDpmm = 0;

    public void setBox(int color, float lineSizemm, float leftMm, float topMm, float rightMm, float bottomMm) {
        mLineSizeMm = lineSizemm;
        mColor = color;
        mLeftMm = leftMm;
        mTopMm = topMm;
        mRightMm = rightMm;
        mBottomMm = bottomMm;
    }

    @Override
    public void render(Canvas canvas) {
        drawBox(canvas, mColor, mLineSizeMm, mLeftMm, mTopMm, mRightMm, mBottomMm);
    }

    public void setDpmm(float dpmm) {
        mDpmm = dpmm;
    }

    protected void drawBox(Canvas canvas, int color, float lineSizemm, float leftMm, float topMm, float rightMm, float bottomMm) {
        // x and y edges are scaled by the same factor, e.g. with dpmm 8, leftMm 8 and topMm 22
        // become 64 px and 176 px.
        drawRect(canvas, color, lineSizemm, mm2XPixelNums(leftMm), mm2XPixelNums(topMm), mm2XPixelNums(rightMm), mm2XPixelNums(bottomMm));
    }


    private void drawRect(Canvas canvas, int color, float lineSizeMm, float left, float top, float right, float bottom) {
        Paint paint = new Paint();
        paint.setColor(color);
        // The stroke is scaled like the edges, e.g. 0.5 mm at dpmm 8 is 4 px, so each horizontal
        // line reaches 2 px past both verticals.
        float lineSize = mm2XPixelNums(lineSizeMm);
        paint.setStrokeWidth(lineSize);
        paint.setStyle(Paint.Style.STROKE);

        // 横线两端各延长半个线宽，使四角闭合
        float expand = lineSize / 2.0f;
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(right, top, right, bottom, paint);
        canvas.drawLine(left - expand, top, right + expand, top, paint);
        canvas.drawLine(left - expand, bottom, right + expand, bottom, paint);
    }

    private float mm2XPixelNums(float mm) {
        return mm * mDpmm;
    }
}
