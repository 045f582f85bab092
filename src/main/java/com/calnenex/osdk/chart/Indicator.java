/*
 * Draws an analog gauge: a dial-plate bitmap centered in the view, and a pointer bitmap placed by
 * a shared Matrix. Beat intervals arrive through addRr, which turns the percent change from the
 * previous interval into a value. setValue scales that value onto 0 to 180, setDegree shifts it to
 * -90..90, and flush rebuilds the matrix and requests a redraw. init calls clearPoint before any
 * size is known, so changeBound must run after layout for flush to place the pointer on the plate.
 */
package com.calnenex.osdk.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.quavavo.health.R;
import com.valbedor.common.buffer.DataListener;

//模拟仪表盘view
public class Indicator extends View implements DataListener.RrListener {

    /**
     * 速率带 范围
     */
    private final static float dial_pointer_PointX = 0.5f;// 表针旋转中心X比例
    private final static float dial_pointer_PointY = 0.93333334f;// 表针旋转中心Y比例
    public final static int MAX_MIN = 0;// 最小速率
    /**
     * setValue maps 0 to 24 onto 0 to 180 at 7.5 per unit, so any larger value pins the pointer at
     * the end of the scale.
     */
    public final static int MAX_VALUE = 24;// 最大速率
    private Bitmap dial_plate;
    private Bitmap dial_pointer;
    private Rect bound = new Rect();
    private Rect dial_plate_bound = new Rect();
    private Rect dial_pointer_bound = new Rect();
    private int value = 0;// 显示的速率值
    /**
     * Rotation passed to Matrix.setRotate; setDegree keeps it within -90 to 90, with 0 at the
     * middle of the scale.
     */
    private int degree = -90;// 表针度盘
    /**
     * Set to -1 by clearPoint, so the first beat after a reset only primes it and leaves the
     * pointer where it is.
     */
    private float lastRR = -1; // 上一心搏rr间隔
    private Matrix matrix = new Matrix();
    private Paint paint = new Paint();
    private int addrr = 0;
    private int lastrr = 0;

    public Indicator(Context context) {
        this(context, null);
    }

    public Indicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Indicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        dial_plate = BitmapFactory.decodeResource(getResources(), R.drawable.dial_plate);
        dial_pointer = BitmapFactory.decodeResource(getResources(), R.drawable.dial_pointer);
        // This runs before layout, so the first flush places the pointer against an empty plate
        // bound; changeBound repeats it once sizes are known.
        clearPoint();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            changeBound();
        }
    }

    private void changeBound() {
        bound.set(0, 0, getWidth(), getHeight());
        if (dial_plate == null || dial_pointer == null) {
            return;
        }
        int dw = (getWidth() - dial_plate.getWidth()) / 2;
        int dh = (getHeight() - dial_plate.getHeight()) / 2;
        dial_plate_bound.set(dw, dh, dw + dial_plate.getWidth(), dh
                + dial_plate.getHeight());
        dial_pointer_bound.set(0, 0, dial_pointer.getWidth(),
                dial_pointer.getHeight());
        // Recomputes the pointer matrix now that the plate position exists.
        flush();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(Color.BLACK);
        if (dial_plate != null) {
            canvas.drawBitmap(dial_plate, dial_plate_bound.left,
                    dial_plate_bound.top, null);
        }
        if (dial_pointer != null) {
            // The matrix already holds both the rotation and the move onto the plate, so no
            // coordinates are passed.
            canvas.drawBitmap(dial_pointer, matrix, null);
        }
    }

    /**
     * 动画恢复基点
     */
    public void clearPoint() {
        addrr = 0;
        lastrr = 0;
        lastRR = -1;
        value = 0;
        // Sends the pointer to the start of the scale: setValue(0) calls setDegree(0), which is
        // stored as -90.
        setValue(value);
    }

    /**
     * After this, onDraw and flush skip the missing bitmaps; nothing here loads them again.
     */
    public void clearRes() {
        if (dial_plate != null) {
            dial_plate.recycle();
            dial_plate = null;
        }

        if (dial_pointer != null) {
            dial_pointer.recycle();
            dial_pointer = null;
        }
    }

    /**
     * 设置角度
     */
    public void setDegree(int degree) {
        // Input outside 0 to 180 is dropped, and the pointer stays where it was.
        if (degree < 0 || degree > 180) {
            return;
        }
        this.degree = degree - 90;
        flush();
    }

    private void flush() {
        if (dial_pointer == null) {
            return;
        }

        float pointX = dial_pointer_PointX * dial_pointer.getWidth();
        float pointY = dial_pointer_PointY * dial_pointer.getHeight();
        // Rotates around the pivot in the pointer bitmap's own coordinates; postTranslate then
        // moves that pivot to the bottom center of the plate.
        matrix.setRotate(degree, pointX, pointY);

        // Beyond 30 degrees either way, the pointer is shifted 5 pixels back toward the center.
        if (degree > 30) {
            matrix.postTranslate(dial_plate_bound.centerX() - pointX - 5,
                    dial_plate_bound.bottom - pointY);
        } else if (degree < -30) {
            matrix.postTranslate(dial_plate_bound.centerX() - pointX + 5,
                    dial_plate_bound.bottom - pointY);
        } else {
            matrix.postTranslate(dial_plate_bound.centerX() - pointX,
                    dial_plate_bound.bottom - pointY);
        }
        // postInvalidate lets the redraw be requested from a thread other than the UI thread.
        postInvalidate();
    }

    @Override
    public void addRr(int rr) {
        // An interval of 10000 or more acts as a reset signal rather than a beat.
        if (rr >= 10000) { // 清除
            clearPoint();
            return;
        }
        addrr = rr;
        lastrr = (int) lastRR;
        if (lastRR > 0) {
            // Percent change from the previous interval, rounded. For example, lastRR 800 and rr
            // 900 give 12.5, which rounds to 13; setValue turns that into 97, and the stored
            // degree becomes 7.
            int tmp = Math.round((float) Math.abs(rr - lastRR) / lastRR * 100);
            if (tmp != value) {
                value = tmp;
                setValue(value);
            }
        }
        lastRR = rr;
    }

    private void setValue(int p) {
        if (p > MAX_VALUE) {
            p = MAX_VALUE;
        }

        int value = (int) (p * (180f / (float) MAX_VALUE));

        setDegree(value);
    }

    @Override
    public void addAtrialFibrillation(int af, int tag) {
    }
}
