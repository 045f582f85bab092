/*
 * Pairs a Bitmap with its placement rectangle under type code 7. set takes a top-left corner plus
 * a width and height, stores right and bottom as sums, and the getters read the edges back.
 */
package com.valbedor.paper.element;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.valbedor.paper.Element;

public class ImageElement extends Element{

    private Bitmap bitmap;
    public RectF line = new RectF();

    public ImageElement(){
        setType(7);
    }

    public void set(Bitmap bm,float x,float y,float wm,float hm) {
        bitmap = bm;
        // x=5 with wm=20 gives left 5 and right 25.
        line.set(x,y,x+wm,y+hm);
    }

    public Bitmap getImage() {
        return bitmap;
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

    public RectF getRectf() {
        return line;
    }

}
