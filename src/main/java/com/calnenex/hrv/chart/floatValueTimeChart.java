/*
 * Draws a titled chart on an Android Canvas with fractional value bounds: horizontal grid lines
 * stepping down from valueMax, 25 hour lines labelled 0 to 24, and a polyline of the stored values
 * placed by index. setUint keeps only the values in the inclusive [valueMin, valueMax] range.
 * setDpmm converts millimetre sizes into pixels and text sizes, and setRect stores the area that
 * render(Canvas) draws into. Samples are five minutes apart on a 24-hour axis, so 288 of them span
 * the plot width.
 */
package com.calnenex.hrv.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class floatValueTimeChart implements RenderAbleChart {

    private Paint linePaint = new Paint();

    private Paint gridlinePaint = new Paint();

    private Paint unitPaint = new Paint();
    private int unitFontSizeMm = 2;

    private Paint scalePaint = new Paint();
    private int scaleFontSizeMm = 2;

    private Paint titlePaint = new Paint();
    private int titleFontSizeMm = 4;
    private int titleSpaceMm = 5;
    private float titleSpace = 0.0f;

    private Paint timeLinePaint = new Paint();
    private int timeLineFontSizeMm = 2;
    private float timeLineSpace = 0.0f;

    private String unitString;
    private String titleString;
    private float mDpmm = 0.0f;

    private int chartLeftMm = 8;
    private int chartHeightMm = 50;
    private float chartHeightPixels = 0.0f;
    private float chartLeftPixels = 0.0f;
    private double[] valueArray;
    private Rect mRect;
    /**
     * Bounds and step are floats so that the scale can use fractional steps such as 0.5.
     */
    private float valueMin;
    private float valueMax;
    private float valueStep;
    private String startTime;
    private double time;


    public floatValueTimeChart() {
        unitPaint.setTextAlign(Paint.Align.LEFT);
        unitPaint.setColor(Color.BLACK);

        scalePaint.setTextAlign(Paint.Align.RIGHT);
        scalePaint.setColor(Color.BLACK);

        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setColor(Color.BLACK);

        timeLinePaint.setTextAlign(Paint.Align.CENTER);
        timeLinePaint.setColor(Color.BLACK);

        linePaint.setColor(Color.BLACK);
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        gridlinePaint.setColor(Color.GRAY);
        gridlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    /**
     * The bounds are stored before copyArray because inArea reads them. If no value lies in range,
     * time keeps its value.
     */
    public void setUint(String unitString, float valueMax, float valueMin, float valueStep, double[] valueArray) {
        this.unitString = unitString;
        this.valueMax = valueMax;
        this.valueMin = valueMin;
        this.valueStep = valueStep;
        this.valueArray = copyArray(valueArray);
        if (this.valueArray.length > 0)
            time = this.valueArray[this.valueArray.length - 1] - this.valueArray[0];
    }

    /**
     * Compacts in-range values to the front of a scratch array, then copies that prefix into an
     * array of exact size. With bounds 0.5..2.5, {0.2, 1.0, 3.0, 2.5} becomes {1.0, 2.5}.
     */
    private double[] copyArray(double[] valueArray) {
        double[] valueArrayTemp = new double[valueArray.length];
        int num = 0;
        for (int i = 0; i < valueArray.length; i++) {
            if (inArea(valueArray[i])) {
                valueArrayTemp[num] = valueArray[i];
                num++;
            }
        }
        double[] valueArrayNew = new double[num];
        for (int i = 0; i < valueArrayNew.length; i++) {
            valueArrayNew[i] = valueArrayTemp[i];
        }

        return valueArrayNew;
    }

    /**
     * Both bounds are inclusive; the float bounds are widened to double for the comparison.
     */
    private boolean inArea(double value) {
        if (value < valueMin) {
            return false;
        }
        if (value > valueMax) {
            return false;
        }
        return true;
    }

    public void setTitle(String titleString) {
        this.titleString = titleString;
    }

    public float height() {
        return this.chartHeightPixels;
    }

    /**
     * All sizes derived from millimetres are 0 until this runs, because mDpmm starts at 0.
     */
    public void setDpmm(float dpmm) {
        this.mDpmm = dpmm;

        this.chartHeightPixels = mm2XPixelNums(chartHeightMm);
        this.chartLeftPixels = mm2XPixelNums(chartLeftMm);
        // The bottom band for hour labels is as tall as the 2 mm label font.
        timeLineSpace = mm2XPixelNums(timeLineFontSizeMm);

        unitPaint.setTextSize(mm2XPixelNums(unitFontSizeMm));
        scalePaint.setTextSize(mm2XPixelNums(scaleFontSizeMm));
        titlePaint.setTextSize(mm2XPixelNums(titleFontSizeMm));

        titleSpace = mm2XPixelNums(titleSpaceMm);

        float suitablePaintWidthPixels = mm2XPixelNums(0.3f);

        linePaint.setStrokeWidth(suitablePaintWidthPixels);
        gridlinePaint.setStrokeWidth(suitablePaintWidthPixels);
    }

    public void setRect(Rect mRect) {
        this.mRect = mRect;
    }

    /**
     * n values give n-1 drawLines segments of (x0, y0, x1, y1), spaced timeGap apart by index,
     * with refY as value 0. An empty input gives an empty array.
     */
    public float[] fillData(double[] valueRaw, float refX, float refY, float timeGap, float vGap) {
        if (valueRaw == null) {
            return null;
        }

        // Math.max keeps the length at 0 for one value or none.
        float[] outFillData = new float[Math.max(0, valueRaw.length - 1) * 4];

        for (int i = 0; i < valueRaw.length - 1; i++) {
            outFillData[4 * i + 0] = refX + (float) (i * timeGap);
            outFillData[4 * i + 1] = (float) (refY - valueRaw[i] * vGap);
            outFillData[4 * i + 2] = outFillData[4 * i + 0] + timeGap;
            outFillData[4 * i + 3] = (float) (refY - valueRaw[i + 1] * vGap);
        }

        return outFillData;
    }

    private float mm2XPixelNums(float mm) {
        return mm * mDpmm;
    }

    @Override
    public void render(Canvas canvas) {
        // Uses the stored rectangle with no offset.
        render(mRect, canvas, 0, 0);
    }

    public void render(Rect mRect, Canvas canvas, float leftOffsetDots, float topOffsetDots) {
        // The rectangle is copied so that the offset does not move the caller's Rect.
        mRect = new Rect(mRect);
        mRect.offset(-(int) leftOffsetDots, -(int) topOffsetDots);
        float vHeight = mRect.height() - titleSpace - timeLineSpace;
        float valueMinMax = valueMax - valueMin;
        // Float division truncated to int: range 2 with step 0.5 gives 4, so five lines are
        // labelled 2.0, 1.5, 1.0, 0.5 and 0.0. Range 1 with step 0.3 gives 3, so the lowest line
        // sits above valueMin.
        int linesNum = (int) (valueMinMax / valueStep);

        //draw title
        float titleRefy = mRect.top + titleSpace - mm2XPixelNums(3);
        canvas.drawText(titleString, mRect.centerX() - leftOffsetDots, titleRefy, titlePaint);

        // Pixels per grid step: vHeight 200, range 2 and step 0.5 give 50.
        float vPerPixel = vHeight * valueStep / valueMinMax;
        float vRefy = mRect.bottom - timeLineSpace - vHeight;

        //draw v value
        canvas.drawText(unitString, mRect.left - leftOffsetDots, vRefy, unitPaint);

        float linesWidth = mRect.width() - chartLeftPixels;
        float scaleTextShift = mm2XPixelNums(1);

        //draw lines level
        for (int i = 0; i < linesNum + 1; i++) {
            //draw scale value
            float value = valueMax - valueStep * i;
            float tempY = vRefy + (i * vPerPixel);
            // value + "" uses Java's float text form, so whole steps print with a trailing .0.
            canvas.drawText(value + "", mRect.left + chartLeftPixels - leftOffsetDots - scaleTextShift, tempY, scalePaint);

            //draw grid lines
            float startX = mRect.left + chartLeftPixels - leftOffsetDots;
            float endX = startX + linesWidth;
            canvas.drawLine(startX, tempY, endX, tempY, gridlinePaint);
        }

        // Bottom edge of the plot, where valueMin is drawn and the hour lines end.
        float actualChartLine = mRect.bottom - timeLineSpace;

        //draw lines and text vertical
        float minPerPixel = linesWidth / (24 * 60 * 60);
        float minsPerPixel = minPerPixel * 3600;
        float timeLineTop = actualChartLine + mm2XPixelNums(scaleFontSizeMm) ;

        for (int i = 0; i < 25; i++) {
            float tempX = mRect.left + chartLeftPixels + i * minsPerPixel - leftOffsetDots;

            //draw grid lines
            canvas.drawLine(tempX, vRefy, tempX, actualChartLine, gridlinePaint);
            canvas.drawText(i + "", tempX, timeLineTop, scalePaint);
        }

        //draw specific data
        float minPerPixel5 = minPerPixel * 5;
        // Pixels per value unit. refY is moved down by valueMin*vGap so that valueMin lands on the
        // bottom line. With min 0.5, max 2.5 and vHeight 200 the gap is 100, and 1.5 plots 100 px
        // above the bottom. Sample spacing is linesWidth/288, i.e. five minutes.
        float vPerPixelSpecific = vHeight / valueMinMax;
        // The x origin comes from the same rectangle as the grid.
        canvas.drawLines(fillData(valueArray,
                mRect.left + chartLeftPixels - leftOffsetDots,
                actualChartLine + valueMin * vPerPixelSpecific, minPerPixel5 * 60, vPerPixelSpecific), linePaint);
    }


}
