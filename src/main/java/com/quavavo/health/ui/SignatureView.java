/*
 * Turns touches into pen strokes and keeps them in an offscreen bitmap. A stroke grows in mPath
 * while the finger moves and is painted into mBitmap when it lifts, so onDraw shows the kept
 * strokes plus the one in progress. Every touched point widens mBounds, which save uses to cut the
 * picture down. mBitmap exists only after the first onSizeChanged with a non-zero size; until then
 * save reports nothing drawn and finished strokes are not kept.
 */
package com.quavavo.health.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Pad for a hand-written signature. Strokes are kept in a bitmap that save() writes out as PNG.
 */
public class SignatureView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private float mLastX, mLastY;
    /**
     * Bounds of everything drawn since the last clear; empty when nothing was drawn.
     */
    private final RectF mBounds = new RectF();
    /**
     * False after construction and after clear, until the first touched point; addPoint uses it to
     * choose between starting and widening mBounds.
     */
    private boolean mIsDrawn;

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        // The width is 6 dp in pixels, e.g. 12 px at density 2.
        mPaint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bitmap.createBitmap throws on a zero or negative size, so the old bitmap stays in use.
        if (w <= 0 || h <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Old strokes are copied to the top-left of the new bitmap; when the view shrinks,
        // whatever lies past the new edges is lost.
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
        mBitmap = bitmap;
        mCanvas = canvas;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPath.moveTo(x, y);
                mLastX = x;
                mLastY = y;
                addPoint(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // The last point is the control point and the midpoint is the end, so the curve
                // runs through midpoints and smooths the corners, e.g. last (10,10) and now
                // (20,30) give an end at (15,20).
                mPath.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
                mLastX = x;
                mLastY = y;
                addPoint(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The finished stroke is painted into the bitmap and the path reset, so from here
                // on onDraw shows it from mBitmap.
                mPath.lineTo(x, y);
                addPoint(x, y);
                if (mCanvas != null) {
                    mCanvas.drawPath(mPath, mPaint);
                }
                mPath.reset();
                break;
            default:
                // Other actions, such as a second finger's, are not taken and cause no redraw.
                return false;
        }
        invalidate();
        return true;
    }

    /**
     * The first point sets a zero-size rectangle at that point; later points stretch it to include
     * them.
     */
    private void addPoint(float x, float y) {
        if (mIsDrawn) {
            mBounds.union(x, y);
        } else {
            mBounds.set(x, y, x, y);
            mIsDrawn = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
        // Drawn over the bitmap, so the stroke in progress shows on top of the kept ones.
        canvas.drawPath(mPath, mPaint);
    }

    public void clear() {
        if (mBitmap != null) {
            // The bitmap is kept and only erased; resetting the flag and bounds makes save report
            // nothing drawn until the next touch.
            mBitmap.eraseColor(Color.TRANSPARENT);
        }
        mPath.reset();
        mIsDrawn = false;
        mBounds.setEmpty();
        invalidate();
    }

    /**
     * Writes the signature as PNG to path.
     *
     * @param clearBlank true to cut the picture down to the drawn part
     * @param blank      margin in pixels kept around the drawn part when cutting
     * @return true when nothing was drawn; no file is written then
     */
    public boolean save(String path, boolean clearBlank, int blank) throws IOException {
        if (!mIsDrawn || mBitmap == null) {
            return true;
        }
        Bitmap bitmap = mBitmap;
        if (clearBlank) {
            // mBounds follows stroke centres, so half the stroke width is added, e.g. blank 10 and
            // width 12 give a margin of 16.
            int margin = blank + (int) Math.ceil(mPaint.getStrokeWidth() / 2);
            // The left and top edges are cut down and the right and bottom rounded up, then
            // clamped to the bitmap, so the crop never cuts into the drawn part.
            int left = Math.max(0, (int) mBounds.left - margin);
            int top = Math.max(0, (int) mBounds.top - margin);
            int right = Math.min(mBitmap.getWidth(), (int) Math.ceil(mBounds.right) + margin);
            int bottom = Math.min(mBitmap.getHeight(), (int) Math.ceil(mBounds.bottom) + margin);
            // Strokes dragged wholly outside the pad leave nothing to cut to; the whole pad is kept.
            if (right > left && bottom > top) {
                bitmap = Bitmap.createBitmap(mBitmap, left, top, right - left, bottom - top);
            }
        }
        // Creates or replaces the file; the stream is closed even when compress throws.
        FileOutputStream out = new FileOutputStream(path);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return false;
    }
}
