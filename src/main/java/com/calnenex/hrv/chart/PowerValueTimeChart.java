/*
 * Draws a stacked waterfall of power spectra onto an Android canvas. Up to 288 HRV results are
 * each drawn as a 50mm by 30mm spectrum panel, shifted 0.4mm right and 0.6mm up per slot, so the
 * slots climb along a diagonal time axis labelled 00 to 24 hours. setData, setTitle, setRect and
 * setDpmm only store state. render(Canvas) reads all of it, derives one shared PSD ceiling from
 * every result, draws the slots from back to front through drawOneChart and createClosePath, and
 * then adds the frequency, PSD and time axes.
 */
package com.calnenex.hrv.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

import com.calnenex.hrv.HrvResult;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PowerValueTimeChart implements RenderAbleChart {
    /**
     * Y-axis labels are PSD values divided by 1,000,000 and printed with three decimals, e.g. 6691
     * becomes 0.007.
     */
    DecimalFormat valueFormat = new DecimalFormat("0.000"); // PSD的数值小数点精度

    private Rect mRect; // 图表占据的一个矩形框

    private String startTime;
    private double time;
    private double[] valueArray;
    private String titleString;

    private Paint linePaint = new Paint();
    private Paint pathPaint = new Paint();
    private Paint pathFillPaint = new Paint();
    private Paint gridlinePaint = new Paint();
    private Paint unitPaint = new Paint();
    private int unitFontSizeMm = 2; //单元符字体大小 2mm
    private Paint scalePaint = new Paint();
    private int scaleFontSizeMm = 2; //坐标刻度字体大小 2mm
    private Paint timeScalePaint = new Paint();
    private Paint titlePaint = new Paint();
    private int titleFontSizeMm = 4; // 标题字体大小 4mm
    private int titleSpaceMm = 5; // 标题到顶部的距离 5mm
    /**
     * Pixel distance from the rect top to the title baseline, filled in by setDpmm.
     */
    private float titleSpace = 0;
    private Paint timeLinePaint = new Paint();
    private int timeLineFontSizeMm = 2; // 坐标轴上时间字体大小 2mm
    /**
     * Bottom margin in pixels kept below the frequency axis; startPointY sits this far above the
     * rect bottom.
     */
    private float timeLineSpace = 0;

    private int chartLeftMm = 8; // 左边预留8mm

    private int chartHeightMm = 220; // 图表高度 220mm
    private float chartHeightPixels = 0;
    /**
     * Left margin in pixels; the front-left corner of the axes is rect.left plus this.
     */
    private float chartLeftPixels = 0;
    /**
     * Length of every axis tick mark in pixels.
     */
    private float chartScalePixels = 0; // 2mm

    /**
     * Index i is drawn in slot i. Null entries are skipped and entries past index 287 are never
     * drawn. While this is null, only empty axes are drawn, with a ceiling of 1000.
     */
    private ArrayList<HrvResult> resultList = null;
    /**
     * Stays 0 until setDpmm, so every size converted before then is 0.
     */
    private float mDpmm = 0; // 每毫米的像素

    /**
     * Only colours, alignment and styles are set here; text sizes and stroke widths depend on
     * density and are set in setDpmm. pathFillPaint is white so each spectrum's filled area hides
     * whatever was drawn behind it.
     */
    public PowerValueTimeChart() {
        unitPaint.setTextAlign(Paint.Align.LEFT);
        unitPaint.setColor(Color.BLACK);
        scalePaint.setTextAlign(Paint.Align.RIGHT);
        scalePaint.setColor(Color.BLACK);
        timeScalePaint.setTextAlign(Paint.Align.LEFT);
        timeScalePaint.setColor(Color.BLACK);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setColor(Color.BLACK);
        timeLinePaint.setTextAlign(Paint.Align.CENTER);
        timeLinePaint.setColor(Color.BLACK);

        linePaint.setColor(Color.BLACK);
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        gridlinePaint.setColor(Color.BLACK);
        gridlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        pathPaint.setColor(Color.BLACK);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathFillPaint.setColor(Color.WHITE);
        pathFillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * 当存在多个功率谱的时候，计算所有结果中功率谱的最大值
     * @param resultList
     * @return
     */
    private double calculateMaxPsd(ArrayList<HrvResult> resultList) {
        // Starting at 0 means the result is never negative. An empty list yields 0, which render
        // turns into a ceiling of 10000.
        double maxPsd = 0;

        for (HrvResult hrvResult : resultList) {
            double[] psdArray = hrvResult.psd;
            for (int i = 0; i < psdArray.length; i++) {
                if (maxPsd < psdArray[i]) {
                    maxPsd = psdArray[i];
                }
            }
        }

        return maxPsd;
    }

    public void setData(ArrayList<HrvResult> resultList) {
        this.resultList = resultList;
    }

    public void setTitle(String title) {
        this.titleString = title;
    }

    /**
     * Converts each millimetre setting to pixels once. It must run before render, and again
     * whenever density changes, because the paints keep the sizes set here. At 10 px/mm, for
     * example, the title is 40px and the tick length 20px.
     */
    public void setDpmm(float dpmm) {
        mDpmm = dpmm;

        chartHeightPixels = mm2XPixelNums(chartHeightMm);
        chartLeftPixels = mm2XPixelNums(chartLeftMm);

        timeLineSpace = mm2XPixelNums(timeLineFontSizeMm);

        unitPaint.setTextSize(mm2XPixelNums(unitFontSizeMm));
        scalePaint.setTextSize(mm2XPixelNums(scaleFontSizeMm));
        timeScalePaint.setTextSize(mm2XPixelNums(scaleFontSizeMm));
        titlePaint.setTextSize(mm2XPixelNums(titleFontSizeMm));
        titleSpace = mm2XPixelNums(titleSpaceMm);

        chartScalePixels = mm2XPixelNums(2.0f); //XY坐标尺的刻度
        float lineWidth = mm2XPixelNums(0.05f); // XY坐标尺的粗细
        scalePaint.setStrokeWidth(lineWidth);
        gridlinePaint.setStrokeWidth(lineWidth);
        linePaint.setStrokeWidth(lineWidth);
        pathPaint.setStrokeWidth(lineWidth);
    }

    public void setRect(Rect rect) {
        mRect = rect;
    }

    /**
     * Works on a copy of rect moved by the negative offsets, so the caller's Rect stays unchanged.
     * startPointX/Y mark the front-left corner of the axes: 8mm in from the left and one
     * time-label height above the bottom.
     */
    private void render(Rect rect, Canvas canvas, float offsetX, float offsetY) {
        Rect rectOut = new Rect(rect);
        rectOut.offset((int) -offsetX, (int) -offsetY);

        float height = rectOut.height() - titleSpace - timeLineSpace;
        float width = rectOut.width() - chartLeftPixels;

        if (titleString != null) {
            canvas.drawText(titleString, rectOut.centerX(), rectOut.top + titleSpace, titlePaint);
        }

        float startPointX = rectOut.left + chartLeftPixels;
        float startPointY = rectOut.bottom - timeLineSpace;

        // Panel size shared by the axes and the spectra; drawOneChart rounds the same 50mm and
        // 30mm, so each curve fits its baseline exactly.
        float chartWidthPixel = Math.round(mm2XPixelNums(50));
        float chartHeightPixel = Math.round(mm2XPixelNums(30));
        // x方向一小格的宽度，单位：pixel
        float xSmallPlotStep = mm2XPixelNums(0.4f);
        // y方向一小格的宽度，单位：pixel
        float ySmallPlotStep = mm2XPixelNums(0.6f);

        int maxValue = 1000; // 没有数据时的默认值

        if (resultList != null){
            double maxPsd = calculateMaxPsd(resultList);
            // The ceiling is the maximum plus 10000, truncated to int: maxPsd 23456.7 gives
            // (2.345670+1)*10000 = 33456. All panels share this ceiling, so their heights compare
            // directly.
            maxValue = (int) ((maxPsd / 10000 + 1) * 10000);
            Log.w("PowerValueTime", "---render--- maxPsd:" + maxPsd + ",maxValue:" + maxValue);
        }

        // Slots go from 287 down to 0 so that lower-index panels, which sit lower and further
        // left, are painted last and their white fills cover the panels behind. Slot i is offset
        // by i+1 steps: slot 0 sits 0.4mm right and 0.6mm up, slot 287 sits 115.2mm right and
        // 172.8mm up.
        for (int i = 287; i >= 0; i--) {
            float calStartPointX = xSmallPlotStep * (i + 1) + startPointX;
            float calStartPointY = startPointY - ySmallPlotStep * (i + 1);
            float calEndPointX = calStartPointX + chartWidthPixel;
            float calEndPointY = calStartPointY;

            // The vertical edge is drawn before the spectrum and the baseline after it, so the
            // baseline stays visible on top of the white fill.
            canvas.drawLine(calStartPointX, calStartPointY - chartHeightPixel, calStartPointX, calStartPointY, scalePaint);
            // Slots beyond the list size keep only their empty axes.
            if ((resultList != null) && (i <= resultList.size()-1) ){
                HrvResult result = resultList.get(i);
                if (result != null) {
                    drawOneChart(canvas, calStartPointX, calStartPointY, result.psd, result.frequency, maxValue);
                }
            }
            canvas.drawLine(calStartPointX, calStartPointY, calEndPointX, calEndPointY, scalePaint);
        }

        // An extra axis pair at offset 0, in front of slot 0 and without a spectrum; the PSD ticks
        // and labels below sit on it.
        float calStartPointX = xSmallPlotStep * (0) + startPointX;
        float calStartPointY = startPointY - ySmallPlotStep * (0);
        float calEndPointX = calStartPointX + chartWidthPixel;
        float calEndPointY = calStartPointY;
        canvas.drawLine(calStartPointX, calStartPointY - chartHeightPixel, calStartPointX, calStartPointY, scalePaint);
        canvas.drawLine(calStartPointX, calStartPointY, calEndPointX, calEndPointY, scalePaint);

        // 画X,Y坐标轴的坐标尺
        // 左边 Y坐标轴：功率谱长度方向:
        // 左边 X坐标轴：时间长度方向
        int yPlotSegNum = 5;

        float lineYStep;
        float lineXStep;

        // Both operands are integers, so the division truncates. A ceiling of 33456 gives tick
        // values 0, 6691 up to 33455, spaced 30mm/5 = 6mm apart. lineXStep holds this vertical
        // spacing here and is reused for other spacings later.
        lineYStep = maxValue / yPlotSegNum;
        lineXStep = (chartHeightPixel) / yPlotSegNum;
        for (int i = 0; i < yPlotSegNum + 1; i++) {
            float yCoord = startPointY - i * lineXStep;
            int yReal = (int) (0 + i * lineYStep);
            // Each label is right-aligned 3mm left of the axis and raised one slot step plus 1mm
            // above its tick.
            canvas.drawText("" + valueFormat.format(1.0f*yReal/ 1000000), startPointX - mm2XPixelNums(3), yCoord - ySmallPlotStep - mm2XPixelNums(1), scalePaint);
            canvas.drawLine(startPointX - chartScalePixels, yCoord, startPointX, yCoord, gridlinePaint);
        }
        float xCoord = 0;
        float fontSize = mm2XPixelNums(unitFontSizeMm);
        final Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(fontSize);
        // The unit label is built from separate pieces so the exponents can be drawn smaller and
        // raised. "PSD" goes 8 tick steps (48mm) above the baseline. The row 10, 6, (ms, 2, / Hz)
        // goes 7 steps (42mm) up, with each 1.5mm exponent lifted by its own font size.
        xCoord = rectOut.left + xSmallPlotStep - mm2XPixelNums(1.0f);
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("PSD", xCoord, startPointY - 8 * lineXStep - ySmallPlotStep, textPaint);
        fontSize = mm2XPixelNums(1.5f);
        xCoord = rectOut.left + xSmallPlotStep + mm2XPixelNums(8.0f);
        textPaint.setTextSize(fontSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("2", xCoord, startPointY - 7 * lineXStep - ySmallPlotStep - fontSize, textPaint);
        fontSize = mm2XPixelNums(unitFontSizeMm);
        xCoord = rectOut.left + xSmallPlotStep + mm2XPixelNums(8.0f);
        textPaint.setTextSize(fontSize);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("(ms", xCoord, startPointY - 7 * lineXStep - ySmallPlotStep, textPaint);
        fontSize = mm2XPixelNums(unitFontSizeMm);
        xCoord = rectOut.left + xSmallPlotStep + mm2XPixelNums(9.0f);
        textPaint.setTextSize(fontSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(" / Hz)", xCoord, startPointY - 7 * lineXStep - ySmallPlotStep, textPaint);
        // 画10/6
        fontSize = mm2XPixelNums(unitFontSizeMm);
        xCoord = rectOut.left + xSmallPlotStep + mm2XPixelNums(3.0f);
        textPaint.setTextSize(fontSize);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("10", xCoord, startPointY - 7 * lineXStep - ySmallPlotStep, textPaint);
        fontSize = mm2XPixelNums(1.5f);
        xCoord = rectOut.left + xSmallPlotStep + mm2XPixelNums(3.0f);
        textPaint.setTextSize(fontSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("6", xCoord, startPointY - 7 * lineXStep - ySmallPlotStep - fontSize, textPaint);

        // 画Frequency 数字

        float lineYCoord;
        int xPlotSegNum = 5;
        // Frequency ticks split the 50mm width into five 10mm steps labelled 0.0 to 0.5, the same
        // 0–0.5 Hz span that drawOneChart maps across each panel.
        lineXStep = chartWidthPixel / xPlotSegNum;

        fontSize = mm2XPixelNums(unitFontSizeMm);
        for (int i = 0; i < xPlotSegNum + 1; i++) {
            xCoord = startPointX + i * lineXStep;
            canvas.drawText("" + (0+i*0.1f), xCoord, startPointY + chartScalePixels + fontSize, scalePaint);
            canvas.drawLine(xCoord, startPointY, xCoord, startPointY + chartScalePixels, gridlinePaint);
        }

        // Placed one step past the last tick, 60mm right of the origin.
        canvas.drawText("Frequency (Hz)", startPointX + (xPlotSegNum + 1) * lineXStep, startPointY + chartScalePixels, timeScalePaint);

        // One hour equals 12 slots, so hour ticks are 12*0.6 = 7.2mm apart vertically and 12*0.4 =
        // 4.8mm horizontally. Hour 24 lands on offset 288, the last slot.
        float lineHeightStep = 12 * ySmallPlotStep;
        float lineWithStep = 12 * xSmallPlotStep;
        int start = 24;
        int end = 0;

        for (int i = start; i >= end ; i--) {
            // Zero-pads single digits, e.g. 5 becomes "05".
            String str = "" + (i >= 10 ? "" : "0") + i;
            int time = i;

            lineYCoord = startPointY - i * (lineHeightStep);
            lineXStep = i * (lineWithStep);
            // Each hour tick sits at the right end of that hour's baseline, 50mm right of the slot
            // origin.
            canvas.drawText(str, startPointX + lineXStep + chartWidthPixel + chartScalePixels, lineYCoord, timeScalePaint);
            canvas.drawLine(startPointX + lineXStep + chartWidthPixel, lineYCoord, startPointX + lineXStep + chartWidthPixel + chartScalePixels, lineYCoord, scalePaint);
            // Runs once, on the last iteration: it draws the diagonal time axis through the right
            // ends of offsets 0 and 288, and puts its title one hour step beyond the 24 label.
            if (time == 0) {
                canvas.drawText("Time (hour)", startPointX + 24 * lineWithStep + chartWidthPixel + chartScalePixels, startPointY - 25 * lineHeightStep, timeScalePaint);
                canvas.drawLine(startPointX + 0 * lineWithStep + chartWidthPixel, startPointY-0*lineHeightStep,
                        startPointX + 24 * lineWithStep + chartWidthPixel, startPointY-24*lineHeightStep, scalePaint);
            }
        }
    }

    /**
     * 将长度单位毫米转换为像素
     * @param numbers 长度单位，毫米
     * @return 转换后对应的像素值 pixel float
     */
    private float mm2XPixelNums(float numbers) {
        // Returns 0 for every input until setDpmm has stored a density.
        return mDpmm * numbers;
    }

    /**
     * 画一个功率谱图
     * @param canvas
     */
    private void drawOneChart(Canvas canvas, float x, float y, double[] psd, double[] frequency, double maxPsd) {
        // (x, y) is the panel's bottom-left corner and maxPsd is the shared ceiling. frequency is
        // read at every psd index, so it must be at least as long as psd. At 10 px/mm, a point at
        // 0.25 Hz with psd at half the ceiling lands 250px right of x and 150px above y.
        float x_length = Math.round(mm2XPixelNums(50));
        float y_length = Math.round(mm2XPixelNums(30));

        float px;
        float py;

        ArrayList<PointF> pointList = new ArrayList<PointF>();
        for (int i = 0; i < psd.length; i++) {
            if (frequency[i] > 0.5) {
                // 只画0-0.5Hz之间的数据
                continue;
            }
            px = (float) ((frequency[i] / 0.5) * x_length) + x;
            py = (float)( y - (psd[i] / maxPsd) * y_length);
            pointList.add(new PointF(px, py));
        }

        // When no point falls within 0–0.5 Hz, nothing is drawn; createClosePath needs at least
        // one point.
        if (pointList.isEmpty()) {
            return;
        }
        Path closePath = createClosePath(pointList);
        // The shape is filled in white first to hide the panels behind, then its outline is
        // stroked in black. EVEN_ODD leaves areas the curve encloses an even number of times
        // unfilled.
        closePath.setFillType(Path.FillType.EVEN_ODD);
        canvas.drawPath(closePath, pathFillPaint);
        canvas.drawPath(closePath, pathPaint);
    }

    /**
     * 绘制全封闭路径
     */
    private Path createClosePath(ArrayList<PointF> pointList) {
        // The path is left open. The fill treats it as closed by a straight edge from the last
        // point back to the first, while the stroke draws only the connected points. The first
        // point is also passed to lineTo, which adds a zero-length segment.
        Path path = new Path();
        PointF start = pointList.get(0);
        path.moveTo(start.x, start.y);
        for (PointF point : pointList) {
            path.lineTo(point.x, point.y);
        }
        return path;
    }

    @Override
    public void render(Canvas canvas) {
        // Draws into the rect from setRect with no offset, so setRect and setDpmm must have been
        // called.
        render(mRect, canvas, 0, 0);
    }

    /**
     * 计算坐标尺的大小
     * @return 固定值 578
     */
    private int caculateChartWithAndHeight() {
        return 578;
    }

}
