/*
 * Builds each kind of page element from plain arguments. Each static method creates the element,
 * fills its geometry, style and content through its setters, sets a numeric type code and returns
 * it. The codes 1 through 7 match the ones each element's own constructor sets, so a renderer can
 * tell elements apart by type. No state is kept between calls.
 */
package com.valbedor.paper;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valbedor.paper.element.ColorRectElement;
import com.valbedor.paper.element.EcgLeadElement;
import com.valbedor.paper.element.FillBackgroundElement;
import com.valbedor.paper.element.ImageElement;
import com.valbedor.paper.element.LineElement;
import com.valbedor.paper.element.TextElement;
import com.valbedor.paper.element.TimeLineElement;

public class ElementFactory {

    public static ImageElement makeImageElement(Bitmap bm,float x,float y,float wm,float hm){
        ImageElement e = new ImageElement();
        // x,y is the top-left corner and wm,hm are added to get right and bottom; x=10, y=20,
        // wm=30, hm=40 gives the rectangle (10,20,40,60).
        e.set(bm,x,y,wm,hm);
        e.setType(7);
        return e;
    }

    public static TextElement makeTextElement(String str, float mm, int color, float px, float py, Paint.Align align) {
        TextElement e = new TextElement();
        e.setType(1);
        e.setSize(mm);
        e.setPoint(px, py);
        e.setString(str);
        e.setAlign(align);
        e.setColor(color);
        return e;
    }

    public static FillBackgroundElement makeFillBackgroundElement(RectF rectf) {
        FillBackgroundElement e = new FillBackgroundElement();
        e.setType(3);
        e.setRectf(rectf);
        // The element's point is the rectangle's top-left corner, so rectf must not be null or
        // reading rectf.left throws.
        e.setPoint(rectf.left, rectf.top);
        return e;
    }

    public static EcgLeadElement makeEcgLeadElement(String tag, short[] arr, float px, float py) {
        EcgLeadElement e = new EcgLeadElement();
        e.setTag(tag);
        // setData also scans the samples for max and min, so a non-null arr must hold at least one
        // value.
        e.setData(arr);
        e.setPoint(px, py);
        e.setType(2);
        return e;
    }

    //添加线条
    public static LineElement makeLineElement(float w, int type, int color, float x0, float y0, float x1, float y1) {
        LineElement e = new LineElement();
        e.setColor(color);
        e.setType(4);
        // The endpoints go straight into a RectF as left/top and right/bottom without reordering.
        e.set(x0, y0, x1, y1);
        e.setLineType(type);
        e.setLineSize(w);
        return e;
    }

    public static ColorRectElement makeColorRectElement(int color, float l, float t, float r, float b) {
        ColorRectElement e = new ColorRectElement();
        e.setColor(color);
        e.set(l, t, r, b);
        e.setType(5);
        return e;
    }

    public static TimeLineElement makeTimeLineElement(int color, float fontsize, float linesize, float l, float b, float h, float w) {
        TimeLineElement e = new TimeLineElement();
        // setValue also applies the color through Element's setColor.
        e.setValue(color, fontsize, linesize, l, b, h, w);
        e.setType(6);
        return e;
    }

}
