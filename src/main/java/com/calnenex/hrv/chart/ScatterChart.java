/*
 * Plots each value against the next one as points inside a square, labelled grid on an Android
 * canvas. setUint supplies the values, their range and the tick step; setTitle, setDpmm and
 * setRect supply the rest. render(Canvas) expects all four to have run. The grid side is the
 * smaller of the rect's free height and free width, and pairs with a value outside the min–max
 * range are left out.
 */
package com.calnenex.hrv.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class ScatterChart implements RenderAbleChart {

    private Rect mRect; // 图表占据的一个矩形框

    private String startTime;
    private double time;
    private double[] valueArray;
    private int valueStep;// 每个刻度的大小
    private int valueMin;// 最小值
    private int valueMax;// 最大值
    private String unitString;//单元符
    private String titleString;

    private Paint linePaint = new Paint();
    private Paint gridlinePaint = new Paint();
    private Paint unitPaint = new Paint();
    private int unitFontSizeMm = 2; //单元符字体大小 2mm
    private Paint scalePaint = new Paint();
    private int scaleFontSizeMm = 2; //坐标刻度字体大小 2mm
    private Paint titlePaint = new Paint();
    private int titleFontSizeMm = 4; // 标题字体大小 4mm
    private int titleSpaceMm = 5; // 标题到顶部的距离 5mm
    private float titleSpace = 0;
    private Paint timeLinePaint = new Paint();
    private int timeLineFontSizeMm = 2; // 坐标轴上时间字体大小 2mm
    private float timeLineSpace = 0;

    private int chartLeftMm = 8; // 左边预留8mm
    private int chartHeightMm = 50; // 图表高度 50mm
    private float chartHeightPixels = 0;
    private float chartLeftPixels = 0;

    private float mDpmm = 0; // 每毫米的像素

    public ScatterChart() {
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
     * valueArray must hold at least one value, because its first and last entries are read; time
     * becomes their difference.
     */
    public void setUint(String unitString, int valueMax, int valueMin, int valueStep, double[] valueArray) {

        this.unitString = unitString;
        this.valueMax=valueMax;
        this.valueMin=valueMin;
        this.valueStep=valueStep;
        this.valueArray = valueArray;
        time = valueArray[valueArray.length - 1] - valueArray[0];
    }

    public void setTitle(String title) {
        this.titleString = title;
    }

    public void setDpmm(float dpmm) {
        mDpmm = dpmm;

        chartHeightPixels = mm2XPixelNums(chartHeightMm);
        chartLeftPixels = mm2XPixelNums(chartLeftMm);

        timeLineSpace = mm2XPixelNums(timeLineFontSizeMm);

        unitPaint.setTextSize(mm2XPixelNums(unitFontSizeMm));
        scalePaint.setTextSize(mm2XPixelNums(scaleFontSizeMm));
        titlePaint.setTextSize(mm2XPixelNums(titleFontSizeMm));
        titleSpace = mm2XPixelNums(titleSpaceMm);

        linePaint.setStrokeWidth(mm2XPixelNums(0.3f));
        gridlinePaint.setStrokeWidth(mm2XPixelNums(0.3f));

    }

    /**
     * 将长度单位毫米转换为像素
     *
     * @param numbers 长度单位，毫米
     * @return 转换后对应的像素值 pixel float
     */
    private float mm2XPixelNums(float numbers) {
        return mDpmm * numbers;
    }

    public void setRect(Rect rect) {
        mRect = rect;
    }

    /**
     * Requires valueMax > valueMin and valueStep > 0, since both are divisors in integer
     * arithmetic. For example, a range of 400–1200 with step 200 gives total 800, 4 divisions, and
     * gridlines width/4 apart.
     */
    public void render(Rect rect, Canvas canvas, float offsetX, float offsetY) {

        Rect rectOut = new Rect(rect);
        rectOut.offset((int) -offsetX, (int) -offsetY);

        // Square grid: the side is the smaller of the height left after the title and bottom label
        // margins and the width left after the left margin.
        float height = Math.min(rectOut.height() - titleSpace - timeLineSpace, rectOut.width() - chartLeftPixels);
        float width = height;

        int total = valueMax - valueMin;
        // Integer division drops any remainder, so a range that is not a multiple of valueStep
        // leaves a strip after the last gridline.
        int step = total / valueStep;

        float lineStep = width * valueStep / total;
        float GridlineStep = width * valueStep / total;


        float fontSize = mm2XPixelNums(3);
        canvas.drawText(titleString, rectOut.centerX() - offsetX, rectOut.top + titleSpace - fontSize, titlePaint);

        // This is the top of the grid: the bottom margin minus the full side, where valueMax
        // lies.
        float startPointY = rectOut.bottom - timeLineSpace - width;
        canvas.drawText(unitString, rectOut.left - offsetX, startPointY, unitPaint);

        float sapce = mm2XPixelNums(1);
        float lineCor;
        float textColl;
        // Horizontal lines run from top to bottom, labelled from valueMax downward; the labels are
        // right-aligned 1mm left of the grid.
        for (int i = 0; i < step + 1; i++) {
            textColl = rectOut.left + chartLeftPixels - offsetX - sapce;
            lineCor = startPointY + i * lineStep;
            int number = valueMax - i * valueStep;
            canvas.drawText("" + number, textColl, lineCor + timeLineSpace, scalePaint);
            canvas.drawLine(rectOut.left + chartLeftPixels - offsetX, lineCor, rectOut.left + chartLeftPixels - offsetX + width, lineCor, gridlinePaint);
        }

        float startPointYGrid = rectOut.bottom - timeLineSpace;
        // Vertical gridlines use the same spacing, starting at the grid's left edge.
        for (int i = 0; i < step + 1; i++) {
            textColl = rectOut.left + chartLeftPixels - offsetX + i * GridlineStep;
            lineCor = startPointY;
            canvas.drawLine(textColl, lineCor, textColl, lineCor + width, gridlinePaint);
        }

        // X labels start at i = 1; the corner value is already shown by the last Y label when
        // total divides evenly by valueStep.
        for (int i = 1; i < step + 1; i++) {
            textColl = rectOut.left + chartLeftPixels - offsetX + i * GridlineStep;
            lineCor = startPointY + width;
            int time = valueMin + valueStep * i;
            canvas.drawText("" + time, textColl, lineCor + timeLineSpace, scalePaint);
        }
        // Pixels per value unit: a width of 400px with total 800 gives 0.5.
        float lineStep1 = width / total;
        // Each consecutive pair (value[i], value[i+1]) becomes one point, with x from the first
        // value and y from the second, so n values give at most n-1 points. With min 400 at 0.5
        // px/unit, the pair (600, 800) plots 100px right of the grid's left edge and 200px above
        // its bottom.
        for (int i = 0; i < valueArray.length - 1; i++) {
            if (isInMaxMin(valueArray[i]) && isInMaxMin(valueArray[i+1])) {
                float stopX = (float) (rectOut.left + chartLeftPixels + (valueArray[i] - valueMin) * lineStep1 - offsetX);
                float stopY = (float) (startPointYGrid - (valueArray[i+1] - valueMin) * lineStep1);
                canvas.drawPoint(stopX, stopY, linePaint);
            }
        }

    }

    /**
     * Both bounds are inclusive.
     */
    private boolean isInMaxMin(double value) {
        if (value<valueMin)
            return false;
        if (value>valueMax)
            return false;
        return true;
    }

    @Override
    public void render(Canvas canvas) {
        render(mRect, canvas, 0, 0);
    }
}
