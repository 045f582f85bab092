/*
 * Draws a full background ring and, over it, an arc with round ends that starts at the top and
 * runs clockwise for the stored percent. Both strokes scale with the smaller content dimension,
 * and setPercent clamps its input and requests a redraw.
 */
package com.quavavo.health.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.quavavo.health.R;

/**
 * Round gauge for the heart rate: a ring whose arc, from the top clockwise, covers the percent
 * set (0 to 100).
 */
public class PercentLemon extends View {
    private int mPercent;
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();

    public PercentLemon(Context context) {
        this(context, null);
    }

    public PercentLemon(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setColor(ContextCompat.getColor(context, R.color.percentLemonRing));
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mArcPaint.setColor(ContextCompat.getColor(context, R.color.percentLemonArc));
    }

    public void setPercent(int percent) {
        // Out-of-range input is clamped: 150 draws as 100, -5 as 0.
        mPercent = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // No content area left after padding, so nothing is drawn.
        if (size <= 0) {
            return;
        }
        float stroke = size / 12f;
        mRingPaint.setStrokeWidth(stroke);
        mArcPaint.setStrokeWidth(stroke);
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The stroke is centred on the circle, so half its width is subtracted to keep it inside:
        // size 120 gives stroke 10 and radius 55, with the outer edge 60 from the centre.
        float radius = (size - stroke) / 2f;
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawCircle(cx, cy, radius, mRingPaint);
        // -90 degrees is the top; each percent is 3.6 degrees, so 25 sweeps 90.
        canvas.drawArc(mOval, -90, mPercent * 3.6f, false, mArcPaint);
    }
}
