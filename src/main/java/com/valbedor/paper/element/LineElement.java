/*
 * Describes a line segment with a stroke width and a style of LINE or SHORT_DASH_LINE, under type
 * code 4. The endpoints are kept in a RectF, with x0,y0 as left/top and x1,y1 as right/bottom.
 */
package com.valbedor.paper.element;

import android.graphics.RectF;

import com.valbedor.paper.Element;

public class LineElement extends Element {

    public static final int LINE = 0;
    public static final int SHORT_DASH_LINE = 1;


    public float lineSize = 0;
    public int lineType = LINE;
    public RectF line = new RectF();

    public LineElement() {
        setType(4);
    }
    public void setLineType(int lt){
        lineType = lt;
    }
    public void setLineSize(float w){
        lineSize = w;
    }

    public void set(float x0, float y0, float x1, float y1) {
        // RectF.set does not reorder the values, so a segment running up or to the left keeps its
        // direction.
        line.set(x0, y0, x1, y1);
    }

    public float getx0() {
        return line.left;
    }

    public float gety0() {
        return line.top;
    }

    public float getx1() {
        return line.right;
    }

    public float gety1() {
        return line.bottom;
    }

}
