/*
 * Wraps a background rectangle as a page element with type code 3, keeping the given RectF by
 * reference.
 */
package com.valbedor.paper.element;

import android.graphics.RectF;

import com.valbedor.paper.Element;

public class FillBackgroundElement extends Element{
    RectF rectf = null;
    public FillBackgroundElement(){
        setType(3);
    }

    public void setRectf(RectF rectf){
        this.rectf = rectf;
    }

    public RectF getRectf(){
        return rectf;
    }

}
