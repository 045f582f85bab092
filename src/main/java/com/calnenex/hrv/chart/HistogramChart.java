/*
 * Groups integer samples into fixed-width bins and draws them as a bar histogram with a title, a
 * unit label, count labels on the left and value labels along the bottom. setUint counts the
 * samples per bin and records the peak count. setDpmm turns the millimetre spacings, font sizes
 * and stroke width into pixels. setRect supplies the pixel area. All three must precede
 * render(Canvas), which draws nothing without a rectangle and places grid rows, columns and bars
 * from the bins, the value range and step, and the peak count.
 */
package com.calnenex.hrv.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.util.HashMap;

public class HistogramChart implements RenderAbleChart {
    private Paint linePaint = new Paint();
    private Paint gridlinePaint = new Paint();
    private String unitString;
    private Paint unitPaint = new Paint();
    private int unitFontSizeMm = 2;
    private int valueMax;
    private int valueMin;
    private Paint scalePaint = new Paint();
    private Paint scalePaint2 = new Paint();
    private int scaleFontSizeMm = 2;
    private String titleString;
    private Paint titlePaint = new Paint();
    private int titleFontSizeMm = 4;
    private int titleSpaceMm = 5;
    private float titleSpace = 0;

    private Paint timeLinePaint = new Paint();
    private int timeLineFontSizeMm = 2;
    private float timeLineSpace = 0;

    /**
     * Bin width in value units; getKey groups by it and render draws each bar this wide, so
     * changing it changes both together.
     */
    private float defaultNnSpaceMs = 7.8125f;

    private HashMap<Integer, int[]> countMap = new HashMap<>();

    private int chartLeftMm = 8;
    private int chartHeightMm = 50;
    private float chartHeightPixels = 0;
    private float chartLeftPixels = 0;
    private int valueStep;
    private int[] valueArray;
    private double time;
    private int countMax = 0;
    private String startTime;
    private Rect mRect;
    private float mDpmm = 0;

    public HistogramChart() {
        unitPaint.setTextAlign(Paint.Align.LEFT);
        unitPaint.setColor(0xFF000000);
        scalePaint.setTextAlign(Paint.Align.RIGHT);
        scalePaint.setColor(0xFF000000);
        scalePaint2.setTextAlign(Paint.Align.LEFT);
        scalePaint2.setColor(0xFF000000);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setColor(0xFF000000);
        timeLinePaint.setTextAlign(Paint.Align.CENTER);
        timeLinePaint.setColor(0xFF000000);

        linePaint.setColor(0xFF000000);
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        gridlinePaint.setColor(0xFF888888);
        gridlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }
    public void setUint(String uint, int max, int min, int step, int[] list) {
        unitString = uint;
        valueMax = max;
        valueMin = min;
        valueStep = step;
        valueArray = list;
        // An empty list throws here, since index length - 1 is -1.
        time = valueArray[valueArray.length - 1] - valueArray[0];
        countMax = 0;

        // Values outside valueMin..valueMax are dropped; countMap is not cleared first, so counts
        // from an earlier call remain and keep growing.
        for (int i = 0; i < valueArray.length; i++) {
            int value = valueArray[i];
            if (inArea(value)) {
                int key = getKey(value);
                int[] oldValue = countMap.get(key);
                if (oldValue != null) {
                    oldValue[0]++;
                    if (countMax < oldValue[0]) {
                        countMax = oldValue[0];
                    }
                } else {
                    // A new bin starts at 1 without touching countMax, which is why the loop below
                    // rescans every bin; if every value lands in its own bin, the first loop
                    // leaves countMax at 0 and the rescan raises it to 1.
                    oldValue = new int[1];
                    oldValue[0] = 1;
                    countMap.put(key, oldValue);
                }
            }
        }
        for (int[] counts : countMap.values()) {
            if (countMax < counts[0]) {
                countMax = counts[0];
            }
        }
        print();
    }

    private boolean inArea(int value) {
        if (value < valueMin) {
            return false;
        }
        if (value > valueMax) {
            return false;
        }
        return true;
    }

    /**
     * inArea keeps the offset non-negative, so the int cast floors it; e.g. min 200 and value 215
     * give 15 / 7.8125 = 1.92, then 1 bin, then 7.8125, which truncates to 7, giving key 207.
     */
    private int getKey(int value) {
        value -= valueMin;
        // 按 defaultNnSpaceMs 分组，返回所在区间的起点
        return (int)((int)(value / defaultNnSpaceMs) * defaultNnSpaceMs) + valueMin;
    }

    public void setTitle(String title) {
        titleString = title;
    }

    public float height() {
        return chartHeightPixels;
    }

    /**
     * Must run before render: every spacing, font size and the 0.3 mm stroke width is fixed here
     * as millimetres times dpmm, and each stays 0 until then.
     */
    public void setDpmm(float dpmm) {
        mDpmm = dpmm;
        chartHeightPixels = mm2XPixelNums(chartHeightMm);
        chartLeftPixels = mm2XPixelNums(chartLeftMm);
        timeLineSpace = mm2XPixelNums(scaleFontSizeMm);

        unitPaint.setTextSize(mm2XPixelNums(unitFontSizeMm));
        scalePaint.setTextSize(mm2XPixelNums(scaleFontSizeMm));
        scalePaint2.setTextSize(mm2XPixelNums(scaleFontSizeMm));
        titlePaint.setTextSize(mm2XPixelNums(titleFontSizeMm));
        titleSpace = mm2XPixelNums(titleSpaceMm);

        float mW = mm2XPixelNums(0.3f);
        linePaint.setStrokeWidth(mW);
        gridlinePaint.setStrokeWidth(mW);

    }

    public void setRect(Rect rect) {
        mRect = rect;
    }

    public void render(Rect area, Canvas canvas, float dx, float dy) {
        Rect realArea = new Rect(area);
        // Offsetting the copy by -dx, -dy scrolls the drawing and leaves the caller's Rect
        // unchanged.
        realArea.offset((int)(-dx), (int)(-dy));

        float height = realArea.height()-titleSpace-timeLineSpace;
        float width = realArea.width()-chartLeftPixels;

        //设置坐标的格数
        int valueRange = valueMax - valueMin;
        // Integer division sets the number of grid divisions, e.g. (2200 - 200) / 400 = 5; if the
        // step does not divide the range evenly, the last value label and vertical line stop short
        // of valueMax.
        int valueCount = valueRange / valueStep;

        //画标题
        Paint paint = titlePaint;
        float left = realArea.left;
        float top = realArea.top + titleSpace;
        float right = left + realArea.width();
        float bottom = realArea.bottom - timeLineSpace;
        String text = titleString;
        float x = realArea.centerX() - dx;
        // With titleSpace at 5 mm, the title baseline lands 2 mm below the area's top edge.
        float y = top - mm2XPixelNums(3);
        canvas.drawText(text, x, y, paint);


        //画单位
        float timeTextSize = mm2XPixelNums(scaleFontSizeMm);
        float keyHeight = height/valueCount;
        top = bottom - keyHeight*valueCount;
        // The unit text is placed at canvas x 0 shifted by dx, not at the area's left edge.
        x = 0 - dx;
        canvas.drawText(unitString, x, top, unitPaint);


        // This is the count drop per grid row, e.g. countMax 100 over 5 divisions labels the rows
        // 100, 80, 60, 40, 20, 0 from top to bottom.
        float count = countMax*1.0f/valueCount;
        float textSpace = mm2XPixelNums(1);

        //画纵坐标刻度值及水平线
        for(int i=0;i<valueCount+1;i++){
            x = realArea.left + chartLeftPixels - dx;
            y = top + i*keyHeight;
            text = "" + (int)(countMax-i*count);
            paint = scalePaint;
            canvas.drawText(text, x - textSpace, y, paint);

            x = realArea.left + chartLeftPixels - dx;
            left = x;
            right = x + width;
            paint = gridlinePaint;
            canvas.drawLine(left, y, right, y, paint);
        }

        // keyHeight is reused as the horizontal gap between vertical lines, e.g. a width of 600 px
        // with step 400 and range 2000 gives 120 px.
        keyHeight = width * valueStep / valueRange;
        //画横坐标刻度值及竖直线
        float gridBottom = top + height;
        for(int i=0;i<valueCount+1;i++){
            x = realArea.left + chartLeftPixels - dx + i*keyHeight;
            y = gridBottom + timeTextSize;
            text = ""+(valueMin + i*(valueStep) );
            paint = scalePaint2;
            canvas.drawText(text, x + textSpace, y, paint);

            paint = gridlinePaint;
            canvas.drawLine(x, top, x, gridBottom, paint);
        }
        height = realArea.height()-titleSpace-timeLineSpace;
        width = realArea.width()-chartLeftPixels;
        // Scaling by countMax makes the fullest bin reach the top of the plot.
        float countHeight = height/countMax;
        float pixelPerValue = width/valueRange;
        // Each bar spans one bin of values, e.g. 600 px over a range of 2000 is 0.3 px per unit,
        // so each bar is about 2.34 px wide before the int cast.
        float valueWidth = defaultNnSpaceMs * pixelPerValue;

        float totalHeight = realArea.bottom-timeLineSpace;

        for (Integer keyInteger : countMap.keySet()) {
            int key = keyInteger;
            int[] countArray = countMap.get(keyInteger);
            int count2 = countArray[0];
            if (count2 <= 0) {
                continue;
            } else {

                int recLeft = (int)((key - valueMin)*pixelPerValue + realArea.left + chartLeftPixels - dx);
                int recTop = (int)(totalHeight - count2*countHeight);
                int recRight = (int)(recLeft + valueWidth);
                int recBottom = (int)totalHeight;
                paint = linePaint;
                Rect rect = new Rect(recLeft, recTop, recRight, recBottom);
                canvas.drawRect(rect, paint);
            }
        }
    }

    private void print() {
        StringBuffer buffer = new StringBuffer();
        for (Integer integer : countMap.keySet()) {
            buffer.append("[" + integer + ":" + countMap.get(integer)[0] + "],");
        }
        Log.d("HistogramChart", "print---" + buffer.toString());
    }

    private float mm2XPixelNums(float mm) {
        return mm * mDpmm;
    }

    @Override
    public void render(Canvas canvas) {
        // The stored rectangle is drawn with no scroll offset.
        if (mRect != null) {
            render(mRect, canvas, 0, 0);
        }
    }

    public void setTag(String log) {

    }

    public String getTag() {
        return null;
    }


}
