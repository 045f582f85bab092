/*
 * Carries the settings for a time-line element of type code 6: color through Element, font and
 * stroke size, left and bottom position, tag height and line width, all set together by setValue.
 */
package com.valbedor.paper.element;

import com.valbedor.paper.Element;

public class TimeLineElement  extends Element {

    public TimeLineElement() {
        setType(6);
    }

    /**
     * These defaults last only until setValue overwrites them.
     */
    public float fontsize = 2.0f;// 字体大小
    public float lineSize = 1.0f;// 线条大小
    public float left;
    public float bottom;
    public float tagHigh;
    public float lineWidth;

    public void setValue(int co, float fs, float ls, float l, float b, float h, float w) {
        setColor(co);
        this.fontsize = fs;
        this.lineSize = ls;
        this.left = l;
        this.bottom = b;
        this.tagHigh = h;
        this.lineWidth = w;
    }


}
