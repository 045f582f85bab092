/*
 * Shows a centred message over a black box with a row of 1 to 10 dots that grows by one on each
 * draw. start sets the message and marks it active, and finish only clears the active flag. The
 * message is removed by the first draw that comes after finish and more than timeoutMs after
 * start, and only then does isFinished return true.
 */
package com.valbedor.param.ecg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class UpdateMsg {
	int dotCount = 1;
	String message;
	Paint paint = new Paint();
	Rect msgRect = new Rect();
	boolean active = false;
	long startTime = 0;
	/**
	 * Minimum time in milliseconds the message stays on screen, counted from start.
	 */
	long timeoutMs = 1500;

	public void setMsgRect(Rect rect) {
		msgRect.set(rect);
	}

	public void start(String msg) {
		// A message still shown is cleared before the new one replaces it.
		if (active)
			reset();
		message = msg;
		dotCount = 1;
		active = true;
		startTime = System.currentTimeMillis();
	}

	public void finish() {
		active = false;
	}

	void reset() {
		message = null;
		dotCount = 1;
	}

	public boolean isFinished() {
		return message == null;
	}

	public void draw(Canvas canvas) {
		if (message == null)
			return;
		paint.setColor(Color.BLACK);
		canvas.drawRect(msgRect, paint);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);

		paint.setTextSize(30);
		canvas.drawText(message, msgRect.centerX(), msgRect.centerY(), paint);

		paint.setTextSize(5);
		StringBuffer contents = new StringBuffer();
		for (int i = 0; i < dotCount; i++) {
			contents.append(".");
		}
		canvas.drawText(contents.toString(), msgRect.centerX(),
				msgRect.centerY() + 10, paint);
		// The dot count cycles 1..10, one step per frame.
		dotCount++;
		if (dotCount > 10)
			dotCount = 1;

		// Both conditions are needed: if finish is called 500 ms after start, the message lingers
		// until a draw after 1500 ms.
		if (System.currentTimeMillis() - startTime > timeoutMs && (!active))
			reset();
	}
}
