/*
 * Draws a scroll indicator: a background rectangle and an inner bar that maps the range left to
 * right, out of a total of max, onto the rectangle inset by a margin on each side. Callers set
 * geometry with set and the range with setValue, then call drawScrollBar.
 */
package com.calnenex.osdk.ecgbrowser;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class ScrollBar {

	private Rect rect = new Rect();

	private int max = 0;
	private int left = 0;
	private int right = 0;
	private int space = 0;
	int barColor = 0xffffffff;
	int backColor = 0xff000000;

	private Paint barPaint = new Paint();
	private Paint backPaint = new Paint();

	public ScrollBar() {
		// Replaces the field defaults, so both paints have a color from construction on.
		setColor(0x40000000, 0xcccccccc);
	}

	public void set(Rect rect, int max, int space) {
		this.rect.set(rect);
		this.max = max;
		this.space = space;
	}

	public void setValue(int l, int r) {
		left = l;
		right = r;
	}

	public void setColor(int bar, int back) {
		barColor = bar;
		backColor = back;
		barPaint.setColor(bar);
		backPaint.setColor(back);
	}
 
	public void drawScrollBar(Canvas canvas) {
		// draw back rect
		canvas.drawRect(rect, backPaint);
		Rect barRect = getBarRect(rect, max, left, right, space);
		// no bar while max is not set
		if (barRect != null) {
			canvas.drawRect(barRect, barPaint);
		}

	}

	private Rect getBarRect(Rect rect, int max, int left, int right, int margin) {
		Rect barRect = null;
		// No bar while max is zero or below, which also keeps the scale below from dividing by
		// zero.
		if (max <= 0)
			return barRect;
		right = Math.min(max, right);
		left = Math.max(0, left);
		// Example: width 220, margin 10 and max 100 give 2 px per unit, so the range 25 to 50
		// spans x offsets 60 to 110 from rect.left.
		float photoPointW = (float) (rect.width() - margin - margin) / max;

		int nL = (int) (rect.left + margin + left * photoPointW);
		int nT = rect.top + margin; 
		int nR = (int) (rect.left + margin + right * photoPointW);
		int nB = rect.bottom - margin;

		barRect = new Rect(nL, nT, nR, nB);
		return barRect;
	}


}
