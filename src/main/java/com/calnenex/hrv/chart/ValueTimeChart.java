/*
 * Draws a titled chart on an Android Canvas with horizontal grid lines stepping down from
 * valueMax, 25 hour lines labelled 0 to 24, and a polyline of the stored values placed by their
 * index. setUint keeps only the values in the inclusive [valueMin, valueMax] range. setDpmm
 * converts the millimetre sizes into pixels and text sizes, and setRect stores the drawing area.
 * render reads all of this state, so those setters run before it. Samples sit five minutes apart
 * on a 24-hour axis, so 288 of them span the plot width.
 */
package com.calnenex.hrv.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class ValueTimeChart implements RenderAbleChart {

    private Paint linePaint = new Paint();

    private Paint gridlinePaint = new Paint();

    private Paint unitPaint = new Paint();
    /**
     * Fields ending in Mm are millimetres; setDpmm multiplies them by dots per millimetre into
     * pixel sizes and text sizes.
     */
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
    /**
     * Dots per millimetre. It stays 0 until setDpmm is called, so every size derived from
     * millimetres is 0 before that call.
     */
    private float mDpmm = 0.0f;

    private int chartLeftMm = 8;
    private int chartHeightMm = 50;
    private float chartHeightPixels = 0.0f;
    private float chartLeftPixels = 0.0f;
    /**
     * Values kept by setUint, in input order, all within [valueMin, valueMax].
     */
    private double[] valueArray;
    private Rect mRect;
    private int valueMin;
    private int valueMax;
    private int valueStep;
    private String startTime;
    private double time;


    public ValueTimeChart() {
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
     * The bounds are stored before copyArray because inArea reads them. Values outside [valueMin,
     * valueMax] are dropped, not clamped. If none remain, time keeps its value.
     */
    public void setUint(String unitString, int valueMax, int valueMin, int valueStep, double[] valueArray) {
        this.unitString = unitString;
        this.valueMax = valueMax;
        this.valueMin = valueMin;
        this.valueStep = valueStep;
        this.valueArray = copyArray(valueArray);
        if (this.valueArray.length > 0)
            time = this.valueArray[this.valueArray.length - 1] - this.valueArray[0];
    }

    /**
     * Works in two passes: the first moves in-range values to the front of a full-length scratch
     * array and counts them, and the second copies that prefix into an array of exact size. With
     * bounds 40..140, {30, 60, 150, 80} becomes {60, 80}.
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
     * Both bounds are inclusive, so valueMin and valueMax themselves are kept.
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

    /**
     * Chart height in pixels is 50 mm times dots per millimetre, e.g. 400 at 8 dots per mm, and 0
     * before setDpmm.
     */
    public float height() {
        return this.chartHeightPixels;
    }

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

        // Line and grid strokes are 0.3 mm wide, e.g. 2.4 px at 8 dots per mm.
        float suitablePaintWidthPixels = mm2XPixelNums(0.3f);

        linePaint.setStrokeWidth(suitablePaintWidthPixels);
        gridlinePaint.setStrokeWidth(suitablePaintWidthPixels);
    }

    public void setRect(Rect mRect) {
        this.mRect = mRect;
    }

    /**
     * Builds Canvas.drawLines input. n values give n-1 segments of four floats (x0, y0, x1, y1),
     * and each segment starts where the previous one ended. Samples are spaced timeGap apart by
     * index, and refY is value 0. Values {10, 20} with refX 0, refY 100, timeGap 5 and vGap 2 give
     * {0, 80, 5, 60}. One value, or none, gives an empty array.
     */
    public float[] fillData(double[] valueRaw, float refX, float refY, float timeGap, float vGap) {
        if (valueRaw == null) {
            return null;
        }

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
        render(mRect, canvas, 0, 0);
    }

    public void render(Rect mRect, Canvas canvas, float leftOffsetDots, float topOffsetDots) {
        // The rectangle is copied so that the offset below does not move the caller's Rect.
        mRect = new Rect(mRect);
        mRect.offset(-(int) leftOffsetDots, -(int) topOffsetDots);
        // Plot height is what remains after the title band at the top and the hour band at the
        // bottom, so vRefy below equals top + titleSpace.
        float vHeight = mRect.height() - titleSpace - timeLineSpace;
        int valueMinMax = valueMax - valueMin;
        // Integer division: a range of 100 with step 30 gives 3, so four lines labelled max,
        // max-30, max-60 and max-90 are drawn, and the lowest sits above valueMin.
        int linesNum = valueMinMax / valueStep;

        //draw title
        float titleRefy = mRect.top + titleSpace - mm2XPixelNums(3);
        // The title baseline is 3 mm above the end of the 5 mm title band, which puts it 2 mm
        // below the top.
        canvas.drawText(titleString, mRect.centerX() - leftOffsetDots, titleRefy, titlePaint);

        // Pixels per grid step: vHeight 300, range 100 and step 20 give 60, so lines sit at vRefy,
        // +60, ... +300 and are labelled 100, 80, ... 0.
        float vPerPixel = vHeight * valueStep / valueMinMax;
        float vRefy = mRect.bottom - timeLineSpace - vHeight;

        //draw v value
        canvas.drawText(unitString, mRect.left - leftOffsetDots, vRefy, unitPaint);

        // Grid lines start chartLeftPixels (8 mm) in from the left, and the right-aligned scale
        // labels end 1 mm before that point.
        float linesWidth = mRect.width() - chartLeftPixels;
        float scaleTextShift = mm2XPixelNums(1);

        //draw lines level
        for (int i = 0; i < linesNum + 1; i++) {
            //draw scale value
            int value = valueMax - valueStep * i;
            float tempY = vRefy + (i * vPerPixel);
            canvas.drawText(value + "", mRect.left + chartLeftPixels - leftOffsetDots - scaleTextShift, tempY, scalePaint);

            //draw grid lines
            float startX = mRect.left + chartLeftPixels - leftOffsetDots;
            float endX = startX + linesWidth;
            canvas.drawLine(startX, tempY, endX, tempY, gridlinePaint);
        }

        float actualChartLine = mRect.bottom - timeLineSpace;

        //draw lines and text vertical
        float minPerPixel = linesWidth / (24 * 60 * 60);
        // minPerPixel is pixels per second over a 24-hour width; times 3600 it gives pixels per
        // hour, so the lines at i = 0..24 span linesWidth exactly. For example, linesWidth 864
        // gives 0.01 px per second and 36 px per hour.
        float minsPerPixel = minPerPixel * 3600;
        // Hour labels sit one scale-font height (2 mm) below the plot bottom.
        float timeLineTop = actualChartLine + mm2XPixelNums(scaleFontSizeMm) ;

        for (int i = 0; i < 25; i++) {
            float tempX = mRect.left + chartLeftPixels + i * minsPerPixel - leftOffsetDots;

            //draw grid lines
            canvas.drawLine(tempX, vRefy, tempX, actualChartLine, gridlinePaint);
            canvas.drawText(i + "", tempX, timeLineTop, scalePaint);
        }

        //draw specific data
        float minPerPixel5 = minPerPixel * 5;
        // Pixels per value unit. refY is moved down by valueMin*vGap, so fillData's refY -
        // value*vGap puts valueMin on the bottom line and valueMax on vRefy. With min 40, max 140
        // and vHeight 200 the gap is 2, and 90 plots 100 px above the bottom. The sample spacing
        // minPerPixel*5*60 is five minutes, i.e. linesWidth/288.
        float vPerPixelSpecific = vHeight / valueMinMax;
        // The x origin comes from the rectangle passed in, not from the stored one.
        canvas.drawLines(fillData(valueArray,
                mRect.left + chartLeftPixels - leftOffsetDots,
                actualChartLine + valueMin * vPerPixelSpecific, minPerPixel5 * 60, vPerPixelSpecific), linePaint);
    }


}
