/*
 * Draws a titled chart on an Android Canvas with horizontal value grid lines, 25 hour lines
 * labelled 0 to 24, and a polyline whose x comes from each sample's time rather than its index.
 * setUint keeps only the samples whose value lies in the inclusive [valueMin, valueMax] range,
 * together with their times. setDpmm turns millimetre sizes into pixels, and setRect supplies the
 * area. render draws through draw, which returns early while the rectangle is null or setDpmm has
 * not produced a positive height. Times are placed on a 0 to 86400 scale, matching the 24 hour
 * lines at 3600 apart.
 */
package com.calnenex.hrv.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

public class XYChart implements RenderAbleChart {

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
    /**
     * Sample times, parallel to valueArray: index i of both arrays describes one point.
     */
    private double[] timeArray;
    private Rect mRect;
    private int valueMin;
    private int valueMax;
    private int valueStep;
    private String startTime;
    private double time;


    /**
     * Sets text alignment and colours once; the sizes and stroke widths come later from setDpmm.
     */
    public XYChart() {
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
     * the arrays are cleared so that no data is drawn.
     */
    public void setUint(String unitString, int valueMax, int valueMin, int valueStep, double[] valueArray, double[] timeArray) {
        this.unitString = unitString;
        this.valueMax = valueMax;
        this.valueMin = valueMin;
        this.valueStep = valueStep;
        copyArray(valueArray, timeArray);
        if (this.valueArray.length == 0) {
            this.valueArray = null;
            this.timeArray = null;
        } else {
            time = this.timeArray[this.timeArray.length - 1] - this.timeArray[0];
        }
    }

    /**
     * Filters both arrays together so that each kept value keeps its own time. timeArray is read
     * at every index of valueArray, so it must be at least as long. With bounds 40..140, values
     * {30, 60, 150} and times {0, 300, 600} become {60} and {300}.
     */
    private void copyArray(double[] valueArray, double[] timeArray) {
        double[] valueArrayTemp = new double[valueArray.length];
        double[] timeArrayTemp = new double[timeArray.length];

        int num = 0;

        for (int i = 0; i < valueArray.length; i++) {
            if (inArea(valueArray[i])) {
                valueArrayTemp[num] = valueArray[i];
                timeArrayTemp[num] = timeArray[i];
                num++;
            }
        }

        double[] valueArrayNew = new double[num];
        double[] timeArrayNew = new double[num];

        for (int i = 0; i < valueArrayNew.length; i++) {
            valueArrayNew[i] = valueArrayTemp[i];
            timeArrayNew[i] = timeArrayTemp[i];
        }

        this.valueArray = valueArrayNew;
        this.timeArray = timeArrayNew;

    }

    /**
     * Both bounds are inclusive.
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
     * Converts the millimetre sizes with the given dots per millimetre. chartHeightPixels becomes
     * positive only for a positive dpmm, and draw checks for that.
     */
    public void setDpmm(float dpmm) {
        this.mDpmm = dpmm;

        this.chartHeightPixels = mm2XPixelNums(chartHeightMm);
        this.chartLeftPixels = mm2XPixelNums(chartLeftMm);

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
     * @param canvas:         draw canvas
     * @param leftOffsetDots: left dots to remove
     * @param topOffsetDots:  top dots to remove
     */
    private void draw(Canvas canvas, float leftOffsetDots, float topOffsetDots) {
        //输入校验
        if (mRect == null) return;
        // A dpmm of 0 or less leaves chartHeightPixels at or below 0, so nothing is drawn until
        // setDpmm gets a positive value.
        if (chartHeightPixels <= 0) return;

        float vHeight = mRect.height() - titleSpace - timeLineSpace;
        int valueMinMax = valueMax - valueMin;
        // Integer division: a range of 100 with step 30 gives 3 and four grid lines, the lowest
        // above valueMin.
        int linesNum = valueMinMax / valueStep;

        //draw title
        float titleRefy = mRect.top + titleSpace - mm2XPixelNums(3);
        // The title baseline is 2 mm below the top: the 5 mm band minus 3 mm.
        canvas.drawText(titleString, mRect.centerX() - leftOffsetDots, titleRefy, titlePaint);

        // Pixels per grid step: vHeight 300, range 100 and step 20 give 60.
        float vPerPixel = vHeight * valueStep / valueMinMax;
        // The top of the plot is the bottom minus the hour band minus vHeight, which equals top +
        // titleSpace.
        float vRefy = mRect.bottom - timeLineSpace - vHeight;

        //draw v value
        canvas.drawText(unitString, mRect.left - leftOffsetDots, vRefy, unitPaint);

        // Grid lines start chartLeftPixels (8 mm) in from the left, and the scale labels end 1 mm
        // before that point.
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

        // Bottom edge of the plot, where valueMin is drawn and the hour lines end.
        float actualChartLine = mRect.bottom - timeLineSpace;

        //draw lines and text vertical
        float minPerPixel = linesWidth / (24 * 60 * 60);
        // Pixels per hour: linesWidth 864 gives 36, so the 25 lines span the full width.
        float minsPerPixel = minPerPixel * 3600;
        float timeLineTop = actualChartLine + mm2XPixelNums(scaleFontSizeMm) ;

        for (int i = 0; i < 25; i++) {
            float tempX = mRect.left + chartLeftPixels + i * minsPerPixel - leftOffsetDots;

            //draw grid lines
            canvas.drawLine(tempX, vRefy, tempX, actualChartLine, gridlinePaint);
            canvas.drawText(i + "", tempX, timeLineTop, scalePaint);
        }

        //draw specific data
        float vPerPixelSpecific = vHeight / valueMinMax;
        // refY is the plot bottom itself because fillData subtracts valueMin. timeGap is pixels
        // per time unit, so a time of 43200 lands at mid-width.
        float[] data = fillData(valueArray, timeArray,
                mRect.left + chartLeftPixels - leftOffsetDots,
                actualChartLine, minPerPixel, vPerPixelSpecific);
        // fillData returns null when setUint found no value in range, and drawLines is then
        // skipped.
        if (data != null) {
            canvas.drawLines(data, linePaint);
        }
    }

    /**
     * Builds Canvas.drawLines input: n points give n-1 segments (x0, y0, x1, y1), each starting
     * where the previous one ended. x is time*timeGap + refX, and y rises vGap per unit above
     * valueMin. With refX 10, refY 200, timeGap 0.01, vGap 2 and valueMin 40, the points (0, 40)
     * and (3600, 90) give {10, 200, 46, 100}.
     */
    public float[] fillData(double[] valueRaw, double[] timeRaw, float refX, float refY, float timeGap, float vGap) {
        if (valueRaw == null) {
            return null;
        }

        // A single point gives a zero-length array and no segments.
        float[] outFillData = new float[(valueRaw.length - 1) * 4];

        for (int i = 0; i < valueRaw.length - 1; i++) {
            outFillData[4 * i + 0] = (float) (timeRaw[i] * timeGap + refX);
            outFillData[4 * i + 1] = (float) (refY - (valueRaw[i] - valueMin) * vGap);
            outFillData[4 * i + 2] = (float) (timeRaw[i + 1] * timeGap + refX);
            outFillData[4 * i + 3] = (float) (refY - (valueRaw[i + 1] - valueMin) * vGap);
        }

        return outFillData;
    }

    private float mm2XPixelNums(float mm) {
        return mm * mDpmm;
    }

    /**
     * Logs at error level on each call, then draws with no offset.
     */
    @Override
    public void render(Canvas canvas) {
        Log.e("XYChart", "---render---");
        draw(canvas, 0, 0);
    }

}
