/*
 * Draws a filled triangular arrow pointing left, up, right or down inside a given rectangle on an
 * Android Canvas. Each of the four public shortcuts passes a fixed direction code to drawArrow.
 * drawArrow builds the triangle with createArrowPath and fills it with the caller's Paint, then
 * puts back that Paint's colour.
 */
package com.valbedor.common;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * <p>Title: Arrow</p>
 * <p>Description: 实现向4个方向画箭头</p>
 */
public class Arrow {
    /** 画左（<）箭头 */
    public static void drawLeftArrow(Canvas canvas, float left, float top, float right, float bottom, int arrowColor, Paint arrowPaint) {
        // Direction code 0 makes the tip touch the left edge at mid-height, with the base along
        // the right edge.
        drawArrow(canvas, 0, left, top, right, bottom, arrowColor, arrowPaint);
    }

    /** 画右（>）箭头 */
    public static void drawRightArrow(Canvas canvas, float left, float top, float right, float bottom, int arrowColor, Paint arrowPaint) {
        // Code 2 is right. The codes go anticlockwise from left (0 left, 1 up, 2 right, 3 down),
        // so right is not 1.
        drawArrow(canvas, 2, left, top, right, bottom, arrowColor, arrowPaint);
    }

    /** 画上（^）箭头 */
    public static void drawUpArrow(Canvas canvas, float left, float top, float right, float bottom, int arrowColor, Paint arrowPaint) {
        drawArrow(canvas, 1, left, top, right, bottom, arrowColor, arrowPaint);
    }

    /** 画下（v）箭头 */
    public static void drawDownArrow(Canvas canvas, float left, float top, float right, float bottom, int arrowColor, Paint arrowPaint) {
        drawArrow(canvas, 3, left, top, right, bottom, arrowColor, arrowPaint);
    }

    /**
     * 
     * @param direct 0 left,1 up,2 right,3 down
     */
    public static void drawArrow(Canvas canvas, int direct, float left, float top, float right, float bottom, int arrowColor, Paint arrowPaint) {
        // The caller's colour is saved here and written back at the end, so a shared Paint keeps
        // its colour after the arrow is drawn.
        int color = arrowPaint.getColor();
        arrowPaint.setColor(arrowColor);
        // 设置箭头画笔为填充
        arrowPaint.setStyle(Paint.Style.FILL); 

        // 绘制箭头
        canvas.drawPath(createArrowPath(left, top, right, bottom, direct), arrowPaint);
        arrowPaint.setColor(color);
    }

    /**
     * 创建箭头路径
     * @param direct 0 left,1 up,2 right,3 down
     */
    static Path createArrowPath(float left, float top, float right, float bottom, int direct) {
        // Builds one closed triangle inside the rectangle. For example, bounds (0,0,10,20) with
        // code 0 give the points (0,10), (10,0) and (10,20). Any code outside 0–3 leaves all six
        // coordinates at 0, which makes a degenerate path at the origin that fills nothing.
        Path arrowPath = new Path(); 

        arrowPath.setFillType(Path.FillType.WINDING); 

        float arrow_x1 = 0;
        float y1 = 0;
        float arrow_x2 = 0;
        float y2 = 0;
        float arrow_x3 = 0;
        float y3 = 0;
        //  4个方向的顶点坐标
        switch (direct) {
            case 0:
                arrow_x1 = left;
                // Midpoint of the vertical span, offset by top, so the tip stays centred in
                // rectangles that do not start at 0.
                y1 = (bottom - top) / 2 + top;
                arrow_x2 = right;
                y2 = top;
                arrow_x3 = right;
                y3 = bottom;
                break;
            case 1:
                arrow_x1 = left;
                y1 = bottom;
                arrow_x2 = right;
                y2 = bottom;
                // The up arrow's base runs along the bottom edge and its tip sits at the
                // horizontal centre of the top edge.
                arrow_x3 = (right - left) / 2 + left;
                y3 = top;
                break;
            case 2:
                arrow_x1 = left;
                y1 = top;
                arrow_x2 = right;
                y2 = (bottom - top) / 2 + top;
                arrow_x3 = left;
                y3 = bottom;
                break;
            case 3:
                arrow_x1 = left;
                y1 = top;
                arrow_x2 = right;
                y2 = top;
                arrow_x3 = (right - left) / 2 + left;
                y3 = bottom;
                break;
        }

        arrowPath.moveTo(arrow_x1, y1);
        arrowPath.lineTo(arrow_x2, y2);
        arrowPath.lineTo(arrow_x3, y3);

        // close() adds the third side back to the first point, so the fill covers the whole
        // triangle.
        arrowPath.close();
        return arrowPath;
    }
}
