/*
 * Renders a page's layout elements onto an Android Canvas. Element positions are given in
 * millimetres and converted to pixels through a Paper set up by setPaperParam. renderContent takes
 * the elements from a Content and dispatches each one by its type code to a render method. Those
 * methods all end in drawLine, drawText, drawColorRect, drawImage or the static grid routines. ECG
 * leads and time lines are scaled by the gain, speed and sample scaling stored by setEcgParam, so
 * it and setPaperParam should run before such content is rendered. The Paint fields are reused and
 * reset on every call.
 */
package com.calnenex.report.page;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.RectF;

import com.valbedor.paper.Content;
import com.valbedor.paper.EcgBitValue;
import com.valbedor.paper.Element;
import com.valbedor.paper.ElementFactory;
import com.valbedor.paper.Paper;
import com.valbedor.paper.element.ColorRectElement;
import com.valbedor.paper.element.EcgLeadElement;
import com.valbedor.paper.element.FillBackgroundElement;
import com.valbedor.paper.element.ImageElement;
import com.valbedor.paper.element.LineElement;
import com.valbedor.paper.element.TextElement;
import com.valbedor.paper.element.TimeLineElement;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 渲染一个内容页
 */
public class PageRender {

    /**
     * Holds page size and resolution; every millimetre-to-pixel conversion in this class goes
     * through it.
     */
    private Paper paper = new Paper();
    /**
     * Millimetres of vertical deflection per sample unit; it stays 0 until setEcgParam receives an
     * EcgBitValue, which draws every wave flat on its baseline.
     */
    private float mmPerBit = 0f;
    /**
     * Sample value that is drawn exactly on a lead's baseline.
     */
    private short baseLine = 2048;
    /**
     * Horizontal millimetres between neighbouring samples.
     */
    private float mmDotSpace = 0;
    private float mGain;
    private float mSpeed;

    private boolean ECG_WAVE_ONLY = false;

    /**
     * Shared paints, each reset before it is configured, so no settings carry over between calls.
     */
    Paint linePaint = new Paint();
    Paint rectPaint = new Paint();
    Paint textPaint = new Paint();
    Paint imagePaint = new Paint();


    /**
     * Sets page size and scales the Paper from a single resolution value.
     */
    public void setPaperParam(int width, int height, int dpi) {
        paper.set(width, height);
        paper.initByDpi(dpi);
    }

    public void setPaperParam(int width, int height, int dpi, int ppi) {
        paper.set(width, height);
        paper.initByDpi(dpi, ppi);
    }

    /**
     * Gain and speed are stored even when ecgBitValue is null; the sample scaling then keeps its
     * earlier values.
     */
    public void setEcgParam(EcgBitValue ecgBitValue, float gain, float speed, boolean onlyEcgWave) {
        ECG_WAVE_ONLY = onlyEcgWave;
        mGain = gain;
        mSpeed = speed;
        if (ecgBitValue == null) {
            return;
        }

        mmPerBit = ecgBitValue.getMmPerBit(this.mGain);
        baseLine = (short) ecgBitValue.getBaseline();
        // Speed divided by sample rate gives millimetres per sample, e.g. 25 mm/s at 500 samples/s
        // gives 0.05 mm.
        this.mmDotSpace = this.mSpeed / ecgBitValue.getSample();
    }

    public void test() {
    }

    /**
     * 将content 中的内容画到canvas指定的bitmap上
     */
    public void renderContent(Canvas canvas, Content content) {
        if (content == null || paper == null || canvas == null) {
            return;
        }
        // The elements are drawn in list order, so later elements paint over earlier ones.
        LinkedList<Element> list = new LinkedList<Element>();
        content.copyElements(list);
        for (Element element : list) {
            renderElement(element, canvas);
        }
    }

    /**
     * 渲染单个图形界面元素
     * ECG_WAVE_ONLY = true 时, 跳过文本和网格
     */
    private void renderElement(Element e, Canvas canvas) {
        // Each type code must match the element's class for the cast to hold; unknown codes draw
        // nothing.
        switch (e.getType()) {
            case 1:
                if (ECG_WAVE_ONLY) {
                    break;
                }
                renderStringElement((TextElement) e, canvas);
                break;
            case 4:
                renderLine((LineElement) e, canvas);
                break;
            case 2:
                renderEcgLeadElement((EcgLeadElement) e, canvas);
                break;
            case 3:
                if (ECG_WAVE_ONLY) {
                    break;
                }
                renderGrid((FillBackgroundElement) e, canvas);
                break;
            case 6:
                renderTimeLineElement((TimeLineElement) e, canvas);
                break;
            case 5:
                renderColorRectElement((ColorRectElement) e, canvas);
                break;
            case 7:
                renderImageElement((ImageElement)e,canvas);
                break;
        }
    }

    private void renderStringElement(TextElement e, Canvas canvas) {
        if (e == null) {
            return;
        }
        drawText(e.getPoint().x, e.getPoint().y, e.getString(), e.getSize(), e.getColor(), e.getAlign(), canvas);
    }

    private void renderEcgLeadElement(EcgLeadElement e, Canvas canvas) {
        if (e == null) {
            return;
        }
        String ecgTag = e.getTag();
        short[] ecgArray = e.getData();
        if (ecgArray == null) {
            return;
        }
        // The lead label is centred 2.5 mm left of the wave start and 3 mm above the baseline, in
        // 3 mm text.
        float l = (float) e.getPoint().x;
        float bottom = (float) e.getPoint().y;
        float tagDistance = 2.5f;
        drawText(l - tagDistance, bottom - 3f, ecgTag, 3f, Color.BLACK, Align.CENTER, canvas);
        float squareWavePoint = 10f;
        drawEcgLeadWave(l, bottom, ecgArray, 1, null, canvas);
        // The calibration pulse runs from 10 mm to 5 mm left of the wave, so it ends before the
        // label.
        drawStandSquareWave5mm(l - squareWavePoint, bottom, mGain, 1, null, canvas);
    }

    /**
     * Distance above the baseline in mm, e.g. sample 2148 with baseline 2048 and 0.05 mm per unit
     * gives 5 mm; callers subtract it from bottom because canvas y grows downward.
     */
    private float getYmm(int y) {
        return (y - baseLine) * mmPerBit;
    }

    private float getmmDotSpace() {
        return mmDotSpace;
    }

    /**
     * Joins each pair of neighbouring samples with a line segment, all coordinates in mm;
     * strokeWidth goes to Paint unchanged, so it is in pixels.
     */
    private void drawEcgLeadWave(float left, float bottom, short[] wave, float strokeWidth, PointF lazyPoint, Canvas canvas) {
        float mmDotSpace = getmmDotSpace();
        float start = left;
        if (lazyPoint != null) {
            lazyPoint.x = left;
            // When given, lazyPoint receives the first sample's position.
            lazyPoint.y = bottom - getYmm(wave[0]);
        }
        for (int i = 0; i < wave.length - 1; ++i) {
            // The offset is added before the first segment is drawn, so the first segment begins
            // one sample spacing right of left.
            start += mmDotSpace;
            drawLine(start, bottom - getYmm(wave[i]), start + mmDotSpace, bottom - getYmm(wave[i + 1]), strokeWidth, Color.BLACK, canvas);
        }
    }

    /**
     * 画一个5mm标准方波 bottom为y轴坐标, 也就是水平线位置
     */
    private void drawStandSquareWave5mm(float strat, float bottom, float mGain, float strokeWidth, PointF lazyPoint, Canvas canvas) {
        // The pulse height in mm equals the gain value; its width is 1.5 + 2 + 1.5 = 5 mm.
        float top = bottom - mGain;
        float x1 = strat + 1.5f;
        float x2 = x1 + 2f;
        float x3 = x2 + 1.5f;

        drawLine(strat, bottom, x1, bottom, strokeWidth, Color.BLACK, canvas);
        drawLine(x1, bottom, x1, top, strokeWidth, Color.BLACK, canvas);
        drawLine(x1, top, x2, top, strokeWidth, Color.BLACK, canvas);
        drawLine(x2, bottom, x2, top, strokeWidth, Color.BLACK, canvas);
        drawLine(x2, bottom, x3, bottom, strokeWidth, Color.BLACK, canvas);
        if (lazyPoint != null) {
            // Reports the pulse's end point so a caller could continue drawing from there.
            lazyPoint.set(x3, bottom);
        }
    }

    private void renderLine(LineElement e, Canvas canvas) {
        if (e == null) {
            return;
        }
        drawLine(e.getx0(), e.gety0(), e.getx1(), e.gety1(), e.lineSize, e.getColor(), canvas);
    }

    private void renderGrid(FillBackgroundElement e, Canvas canvas) {
        linePaint.reset();
        RectF r = e.getRectf();
        // The grid is drawn in pixels, using the X dots-per-mm for both axes.
        drawGrid(canvas, paper.mm2XPixelNums(r.left), paper.mm2XPixelNums(r.right), paper.mm2YPixelNums(r.top), paper.mm2YPixelNums(r.bottom), paper.getXDPMM(), linePaint);
    }

    /**
     * Converts mm to pixels; the paint is set up before the null check, so it changes even when
     * nothing is drawn.
     */
    public void drawLine(float x0, float y0, float x1, float y1, float strokeWidth, int color, Canvas canvas) {
        linePaint.reset();
        linePaint.setStyle(Style.FILL);
        linePaint.setColor(color);
        linePaint.setStrokeWidth(strokeWidth);
        if (canvas == null || paper == null) {
            return;
        }
        canvas.drawLine(paper.mm2XPixelNums(x0), paper.mm2YPixelNums(y0), paper.mm2XPixelNums(x1), paper.mm2YPixelNums(y1), linePaint);
    }

    /**
     * Unlike drawLine, the coordinates here are already pixels and are not converted.
     */
    public void drawColorRect(float left, float top, float right, float bottom, int color, Canvas canvas) {
        rectPaint.reset();
        rectPaint.setStyle(Style.FILL);
        rectPaint.setColor(color);
        if (canvas == null || paper == null) {
            return;
        }
        canvas.drawRect(left, top, right, bottom, rectPaint);
    }

    /**
     * Text size is converted from mm using the Y scale; bottom is the text baseline and align
     * decides how left is used.
     */
    public void drawText(float left, float bottom, String text, float textSizeMm, int color, Align align, Canvas canvas) {
        textPaint.reset();
        textPaint.setColor(color);
        textPaint.setTextSize(paper.mm2YPixelNums(textSizeMm));
        textPaint.setTextAlign(align);
        if (canvas == null || paper == null) {
            return;
        }
        canvas.drawText(text, paper.mm2XPixelNums(left), paper.mm2YPixelNums(bottom), textPaint);
    }

    /**
     * Places the bitmap at its own pixel size with its top-left corner at the mm position.
     */
    public void drawBitmap(Bitmap bm, float leftMm, float topMm, Canvas canvas) {
        if (canvas == null || paper == null) {
            return;
        }
        canvas.drawBitmap(bm, paper.mm2XPixelNums(leftMm), paper.mm2YPixelNums(topMm), null);
    }

    /**
     * Grid cell size in mm; lines are grouped every five cells.
     */
    private static final float SQUARE_1MM = 1f;


    /**
     * 画坐标网格
     */
    private static void drawGrid(Canvas canvas, float left, float right, float top, float bottom, float xDpmm, Paint linePaint) {
        drawGrid(canvas, left, right, top, bottom, xDpmm, linePaint, false);
    }

    /**
     * 画坐标网格
     */
    private static void drawGrid(Canvas canvas, float left, float right, float top, float bottom, float xDpmm, Paint linePaint, boolean lineStyle) {
        if (canvas == null) {
            return;
        }
        // Stroke widths are 0.1 mm and 0.2 mm, expressed in pixels.
        float small_width = xDpmm * 0.1f;
        float wide_width = 0.2f * xDpmm;

        Paint linePaintSmall = new Paint();
        Paint linePaintWide = new Paint();

        int linePaintBSmallColor = Color.BLACK;
        int linePaintWideColor = Color.BLACK;
        if (lineStyle) {
            linePaintBSmallColor = Color.DKGRAY;
            linePaintWideColor = Color.GRAY;
        }
        linePaintWide.setColor(linePaintWideColor);
        linePaintWide.setStrokeWidth(wide_width);
        linePaintSmall.setColor(linePaintBSmallColor);
        linePaintSmall.setStrokeWidth(small_width);

        float squareWidth = xDpmm * SQUARE_1MM;
        float squareHeight = xDpmm * SQUARE_1MM;

        //画竖线
        float width = right - left;
        float height = bottom - top;
        int xCount = 0;
        for (float x = left; x <= right; x = x + squareWidth) {
            // Lines at pixel 0 or less are skipped, but the counter still advances, so the
            // every-fifth grouping stays aligned with left.
            if (x > 0) {
                // Every fifth column uses the thin paint in solid mode and dots 0.5 mm apart in
                // dotted mode; the others use the thick paint or dots 1 mm apart.
                if (xCount % 5 == 0) {
                    if (lineStyle) {
                        canvas.drawLine(x, top, x, bottom, linePaintSmall);
                    } else {
                        float dotWidth = 0.5f;
                        drawVerticalPiontLine(canvas, x, top, height, xDpmm, dotWidth, linePaintSmall);
                    }
                } else {
                    if (lineStyle) {
                        canvas.drawLine(x, top, x, bottom, linePaintWide);
                    } else {
                        float dotWidth = 1f;
                        drawVerticalPiontLine(canvas, x, top, height, xDpmm, dotWidth, linePaintSmall);
                    }
                }
            }
            xCount++;
        }

        //画横线
        int yCount = 0;
        // In dotted mode only every fifth row is drawn; the other rows appear only in solid mode.
        for (float y = top; y <= bottom; y = y + squareHeight) {
            if (y > 0) {
                if (yCount % 5 == 0) {
                    if (lineStyle) {
                        canvas.drawLine(left, y, right, y, linePaintSmall);
                    } else {
                        float dotWidth = 0.5f;
                        drawHorizontalPiontLine(canvas, left, y, width, xDpmm, dotWidth, linePaintSmall);
                    }
                } else {
                    if (lineStyle) {
                        canvas.drawLine(left, y, right, y, linePaintWide);
                    }
                }
            }
            yCount++;
        }
        // A border is stroked around the whole grid, and linePaint is reset afterwards so its
        // settings do not leak into later drawLine calls.
        linePaint.reset();
        linePaint.setColor(linePaintWideColor);
        linePaint.setStrokeWidth(small_width);
        linePaint.setStyle(Style.STROKE);
        canvas.drawRect(left, top, right, bottom, linePaint);
        linePaint.reset();
    }

    /**
     * 绘制水平虚线
     */
    private static void drawHorizontalPiontLine(Canvas canvas,
                                         float left,
                                         float topPixels,
                                         float widthPixels,
                                         float xDpmm, //dot for mm;
                                         float dotLineWidthAdjust,
                                         Paint paint) {
        // Dot spacing in pixels, e.g. 8 dots per mm with adjust 0.5 gives a dot every 4 pixels;
        // positions start at left and stop before the right edge.
        float dotWidth  = xDpmm * dotLineWidthAdjust;
        float rightPixels = left + widthPixels;
        float old = left;
        ArrayList<Float> xs = new ArrayList<Float>();
        while (old < rightPixels) {
            xs.add(old);
            old += dotWidth;
        }
        int size  = xs.size();
        // A zero or negative width yields no points and draws nothing.
        if (size <= 0) {
            return;
        }
        float[] points = new float[size * 2];
        for (int i = 0; i < size; ++i) {
            points[2 * i] = xs.get(i);
            points[2 * i + 1 ] = topPixels;
        }
        // Each dot's size comes from the paint's stroke width.
        canvas.drawPoints(points, paint);
    }

    /**
     * 绘制垂直虚线
     */
    private static void drawVerticalPiontLine(Canvas canvas,
                                       float leftPixels,
                                       float top,
                                       float heightPixels,
                                       float xDpmm, //dot for mm;
                                       float dotLineWidthAdjust,
                                       Paint paint) {
        float dotWidth  = xDpmm * dotLineWidthAdjust;
        float bottomPixels = top + heightPixels;
        float old = top;
        ArrayList<Float> xs = new ArrayList<Float>();
        while (old < bottomPixels) {
            xs.add(old);
            old += dotWidth;
        }
        int size  = xs.size();
        if (size <= 0) {
            return;
        }
        float[] points = new float[size * 2];
        for (int i = 0; i < size; ++i) {
            points[2 * i] = leftPixels;
            points[2 * i + 1 ] = xs.get(i);
        }
        canvas.drawPoints(points, paint);
    }

    private void renderTimeLineElement(TimeLineElement e, Canvas canvas) {
        if (canvas == null) {
            return;
        }
        if (e == null) {
            return;
        }
        // One tick is drawn per second of trace, with mSpeed used as millimetres per second.
        float distinctSpace = mSpeed;
        float left = e.left;
        float totalWidth = e.lineWidth;
        int totalWholeSs = (int) (totalWidth / distinctSpace);
        // A leftover beyond 5 mm earns an extra tick, e.g. at 25 mm/s, 130 mm gives 5 ticks and
        // 131 mm gives 6.
        if (totalWidth - totalWholeSs * distinctSpace > 5) {
            ++totalWholeSs;
        }

        float tagTop = e.bottom - e.tagHigh;
        float bottom = e.bottom;
        for (int i = 0; i < totalWholeSs; i++) {
            // Each tick is labelled "0s", "1s" and so on, above a vertical line from tagTop to
            // bottom.
            renderStringElement(ElementFactory.makeTextElement(i + "s", e.fontsize, Color.BLACK, left, tagTop, Align.CENTER), canvas);
            renderLine(ElementFactory.makeLineElement(e.lineSize, 0, Color.BLACK, left, tagTop, left, bottom), canvas);
            left += distinctSpace;
        }
    }

    private void renderColorRectElement(ColorRectElement e, Canvas canvas) {
        if (e == null) {
            return;
        }
        // The mm rectangle is converted here, because drawColorRect expects pixels.
        drawColorRect(paper.mm2XPixelNums(e.getLeft()), paper.mm2YPixelNums(e.getTop()), paper.mm2XPixelNums(e.getRight()), paper.mm2YPixelNums(e.getBottom()), e.getColor(), canvas);
    }
    private void renderImageElement(ImageElement e,Canvas canvas){
        if(e == null){
            return;
        }
        // The image is scaled to fill the element's rectangle converted to pixels.
        float left = paper.mm2XPixelNums(e.getLeft());
        float top = paper.mm2YPixelNums(e.getTop());
        float right = paper.mm2XPixelNums(e.getRight());
        float bottom = paper.mm2YPixelNums(e.getBottom());
        drawImage(e.getImage(), left, top, right, bottom, canvas);
    }
    /**
     * Draws the whole bitmap stretched into the given pixel rectangle.
     */
    public void drawImage(Bitmap bitmap, float left, float top, float right, float bottom, Canvas canvas) {

        if (canvas == null || paper == null) {
            return;
        }
        imagePaint.reset();
        canvas.drawBitmap(bitmap, null, new RectF(left, top, right, bottom), imagePaint);
    }
}
