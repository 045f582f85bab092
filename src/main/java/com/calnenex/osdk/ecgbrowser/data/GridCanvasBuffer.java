/*
 * Precomputes the lines of a two-level grid and replays them on a Canvas. setRect and setDpmm
 * store the geometry and rebuild two lists of line segments, but only when a value actually
 * changes. The minor lines are spaced dpmm pixels apart and a major line falls on every fifth
 * step. draw then strokes the cached minor lines as hairlines and the major lines two pixels wide,
 * in the colours from setColors, so each frame reuses the same segments instead of recomputing
 * them.
 */
package com.calnenex.osdk.ecgbrowser.data;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

/**
 * 绘制GridCanvasBuffer到Canvas中
 *
 */
public class GridCanvasBuffer extends CanvasBuffer {

    /**
     * Size of the grid area in pixels. width bounds every horizontal line and decides how many
     * columns fit; height decides how many rows are tried.
     */
    int width;
    int height;
    /**
     * Vertical band in pixels: rows are offset by top and kept only if they land within
     * top..bottom, and columns span exactly this band.
     */
    int top;
    int bottom;

    /**
     * Spacing in pixels between adjacent minor lines along x and y.
     */
    float dpmmX = 0;
    float dpmmY = 0;
    int minorColor = 0;
    int majorColor = 0;

    /**
     * Cached segments that init rebuilds and draw only reads.
     */
    ArrayList<CanvasLine> minorLines = new ArrayList<CanvasLine>();
    ArrayList<CanvasLine> majorLines = new ArrayList<CanvasLine>();
    Paint paint = new Paint();

    public GridCanvasBuffer() {
    }

    /**
     * Rebuilds only if one of the four values differs, so calling this every frame with an
     * unchanged size costs nothing.
     */
    public void setRect(int width, int height, int top, int bottom) {
        if (this.width != width || this.height != height || this.top != top || this.bottom != bottom) {
            this.width = width;
            this.height = height;
            this.top = top;
            this.bottom = bottom;
            init();
        }
    }

    public void setDpmm(float dpmmX, float dpmmY) {
        if (this.dpmmX != dpmmX || this.dpmmY != dpmmY) {
            this.dpmmX = dpmmX;
            this.dpmmY = dpmmY;
            init();
        }
    }

    /**
     * Colours are applied at draw time, so no rebuild is needed here.
     */
    public void setColors(int minorColor, int majorColor) {
        this.minorColor = minorColor;
        this.majorColor = majorColor;
    }

    private void init() {
        initStroke0();
        initStroke2();
    }

    private void initStroke0() {
        synchronized (minorLines) {
            float bottom, right;
            minorLines.clear();
            // Number of whole minor steps that fit, truncated: height 100 with dpmmY 8 gives 12,
            // so rows are tried at top+8 through top+96.
            int stepY = (int) (this.height / dpmmY);
            int stepX = (int) (width / dpmmX);
            for (int i = 1; i <= stepY; i++) {
                bottom = i * dpmmY + top;
                // Drops rows past bottom; height and the band are set independently, so this clip
                // is what keeps rows inside top..bottom.
                if (bottom >= top && bottom <= this.bottom) {//过滤
                    CanvasLine line = new CanvasLine(0, bottom, width, bottom);
                    minorLines.add(line);
                }
            }
            // Columns need no filter: stepX is the floor of width/dpmmX, so the last x,
            // stepX*dpmmX, never exceeds width.
            for (int i = 1; i <= stepX; i++) {
                right = i * dpmmX;
                CanvasLine line = new CanvasLine(right, top, right, this.bottom);
                minorLines.add(line);
            }
        }
    }

    private void initStroke2() {
        synchronized (majorLines) {
            float step0_bottom, step0_right;
            majorLines.clear();
            int stepY = (int) (this.height / dpmmY);
            int stepX = (int) (width / dpmmX);
            // Major rows use stepY/5 whole groups of five minor steps: with stepY 12 this is 2,
            // giving rows at top+40 and top+80, which coincide with the 5th and 10th minor rows.
            for (int i = 1; i <= stepY / 5; i++) {
                step0_bottom = i * 5 * dpmmY + top;
                if (step0_bottom >= top && step0_bottom <= this.bottom) {
                    CanvasLine line = new CanvasLine(0, step0_bottom, width, step0_bottom);
                    majorLines.add(line);

                }
            }
            for (int i = 1; i <= stepX / 5; i++) {
                step0_right = i * 5 * dpmmX;
                CanvasLine line = new CanvasLine(step0_right, top,
                        step0_right, this.bottom);
                majorLines.add(line);
            }
        }
    }

    public void draw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Stroke width 0 is Android's hairline mode, one pixel wide whatever the canvas transform.
        paint.setStrokeWidth(0);
        paint.setColor(minorColor);
        for (CanvasLine line : minorLines) {
            canvas.drawLine(line.startX, line.startY, line.stopX, line.stopY, paint);
        }
        // Major lines are drawn after the minor ones so they cover them where the two coincide.
        paint.setColor(majorColor);
        paint.setStrokeWidth(2);
        for (CanvasLine line : majorLines) {
            canvas.drawLine(line.startX, line.startY, line.stopX, line.stopY, paint);
        }
    }

}
