/*
 * Stores a colored rectangle as a page element under type code 5. set copies the four edges into
 * one RectF, and the getters read them back.
 */
package com.valbedor.paper.element;

import android.graphics.RectF;

import com.valbedor.paper.Element;

public class ColorRectElement extends Element {

    public RectF line = new RectF();

    public ColorRectElement() {
        setType(5);
    }

    public void set(float x0, float y0, float x1, float y1) {
        line.set(x0, y0, x1, y1);
    }

    public float getLeft() {
        return line.left;
    }

    public float getTop() {
        return line.top;
    }

    public float getRight() {
        return line.right;
    }

    public float getBottom() {
        return line.bottom;
    }

    /**
     * Returns the element's own RectF, so changes made to it alter the element.
     */
    public RectF getRectf() {
        return line;
    }


}
