/*
 * Draws expanding, fading circles centred in the view. mCircles holds the start time of each live
 * circle. While running, mCreateCircle adds one per mSpeed ms and reposts itself. onDraw derives
 * each circle's radius and alpha from its age and drops those older than mDuration. Drawing keeps
 * rescheduling itself while any circle remains, so stop ends new circles but lets the existing
 * ones finish fading.
 */
package com.quavavo.health.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Ripple animation: while running, a new circle starts every "speed" ms at the initial radius and
 * grows to the view's half size over "duration" ms, fading out as it grows.
 */
public class WaveView extends View {
    private float mInitialRadius;
    private float mMaxRadius;
    private long mDuration = 2000;
    private int mSpeed = 500;
    private boolean mIsRunning;
    private final List<Long> mCircles = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Runnable mCreateCircle = new Runnable() {
        @Override
        public void run() {
            // Checked on every run, so a post that was already queued when stop ran adds nothing.
            if (mIsRunning) {
                mCircles.add(System.currentTimeMillis());
                invalidate();
                postDelayed(this, mSpeed);
            }
        }
    };

    public WaveView(Context context) {
        super(context);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public void setInitialRadius(float radius) {
        mInitialRadius = radius;
    }

    public void setSpeed(int speed) {
        mSpeed = speed;
    }

    public void setStyle(Paint.Style style) {
        mPaint.setStyle(style);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    public void start() {
        if (!mIsRunning) {
            mIsRunning = true;
            // Run directly so the first circle appears at once rather than after mSpeed ms.
            mCreateCircle.run();
        }
    }

    public void stop() {
        mIsRunning = false;
        removeCallbacks(mCreateCircle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero until the first size change, so before that circles shrink toward zero radius
        // instead of growing.
        mMaxRadius = Math.min(w, h) / 2f;
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = System.currentTimeMillis();
        // Per-circle setAlpha changes the paint's color, so the original is saved here and
        // restored after the loop.
        int color = mPaint.getColor();
        Iterator<Long> iterator = mCircles.iterator();
        while (iterator.hasNext()) {
            // Example: with mDuration 2000, a circle 500 ms old has progress 0.25, radius at a
            // quarter of the way from mInitialRadius to mMaxRadius, and 75 % of the color's alpha.
            float progress = (now - iterator.next()) / (float) mDuration;
            if (progress >= 1f) {
                iterator.remove();
                continue;
            }
            mPaint.setAlpha((int) (Color.alpha(color) * (1f - progress)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f,
                    mInitialRadius + (mMaxRadius - mInitialRadius) * progress, mPaint);
        }
        mPaint.setColor(color);
        if (!mCircles.isEmpty()) {
            // Roughly 60 redraws a second while any circle is still fading.
            postInvalidateDelayed(16);
        }
    }
}
