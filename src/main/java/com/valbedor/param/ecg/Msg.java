/*
 * Shows queued text messages one at a time as white centred text on a black box, advancing only
 * when draw is called. addMsg and the polls share the queue's lock, so messages can be added from
 * another thread. Each message stays up for at least displayDuration milliseconds, 1500 by
 * default, before the next one replaces it. The last message is cleared once that time passes with
 * nothing queued.
 */
package com.valbedor.param.ecg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.util.LinkedList;

public class Msg {
	LinkedList<String> messageQueue = new LinkedList<String>();

	long shownTime = 0;
	long displayDuration = 1500;
	String currentMessage = null;

	Paint paint = new Paint();

	Rect bounds = new Rect();

	public void setMsgRect(Rect rect) {
		bounds.set(rect);
	}

	public boolean isEmpty() {
		return currentMessage == null && messageQueue.isEmpty();
	}

	public void draw(Canvas canvas) {

		// With nothing shown, the next message is taken at once; otherwise it waits until the
		// current message has been up for displayDuration.
		if (messageQueue.isEmpty() == false) {
			if (currentMessage == null) {
				synchronized (messageQueue) {
					currentMessage = messageQueue.poll();
					Log.d(this.getClass().getSimpleName(),
							"drawPreviousAndNext currMsg=" + currentMessage);
					shownTime = System.currentTimeMillis();
				}
			} else {
				if (System.currentTimeMillis() - shownTime >= displayDuration) {
					synchronized (messageQueue) {
						currentMessage = messageQueue.poll();
						shownTime = System.currentTimeMillis();
						Log.d(this.getClass().getSimpleName(),
								"drawPreviousAndNext currMsg=" + currentMessage);
					}
				}
			}
		} else {
			if (System.currentTimeMillis() - shownTime >= displayDuration) {
				currentMessage = null;
				shownTime = 0;
			}
		}

		if (currentMessage != null) {
			Log.d(this.getClass().getSimpleName(), "drawPNmsg currMsg="
					+ currentMessage);
			drawMessage(canvas);
		}
	}

	void drawMessage(Canvas canvas) {
		paint.setColor(Color.BLACK);
		canvas.drawRect(bounds, paint);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(30);
		canvas.drawText(currentMessage, bounds.centerX(), bounds.centerY(),
				paint);
	}

	public void addMsg(String msg) {
		synchronized (messageQueue) {
			messageQueue.add(msg);
		}
	}
}
