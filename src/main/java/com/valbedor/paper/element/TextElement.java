/*
 * Holds a string with a size in millimetres and a Paint.Align alignment, under type code 1. The
 * alignment stays null until it is set.
 */
package com.valbedor.paper.element;

import android.graphics.Paint;

import com.valbedor.paper.Element;

public class TextElement extends Element {
    private String text = "";
    private float sizeMM = 0f;
    private Paint.Align align = null;

    public TextElement() {
        setType(1);
    }

    public void setSize(float mm) {
        sizeMM = mm;
    }

    public void setAlign(Paint.Align gflag) {
        align = gflag;
    }

    public Paint.Align getAlign() {
        return align;
    }

    public float getSize() {
        return sizeMM;
    }

    public String getString() {
        return text;
    }

    /**
     * The value is stored as given, including null.
     */
    public void setString(String str) {
        text = str;
    }

}
