/*
 * Draws seven vertical rulers over an ECG view and derives interval and amplitude readings from
 * their positions. A touch down selects the nearest ruler. A move inside the selection band drags
 * that ruler between its neighbours; dragging the centre ruler, index 3, shifts all seven at once
 * while they stay inside the bounds. After each change, computeMeasures takes the P, PR and QRS
 * intervals from ruler distances, and each channel's QRS and ST amplitudes from samples under
 * rulers 2–5. Samples and the vertical offset come from a MeasureMeticulousAble source.
 */
package com.valbedor.common.ontouch;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.valbedor.param.ecg.EcgConstant;
import com.valbedor.param.ecg.Scale;

public class MeasureMeticulous {
	MeasureRuler[] rulers;
	Paint paint;
	/**
	 * Width of the selection band around a ruler; the constructor sets it to 5 mm in pixels using
	 * the screen's XDPMM.
	 */
	int rulerWidth = 100;
	Scale scale;
	MeasureMeticulousAble measureSource;

	/**
	 * -1 means no selection; hasSelection accepts 0–6.
	 */
	int selectedIndex = -1;
	int centerIndex = 3;
	Rect bounds, selectionRect;

	String interphase = "间期";
	int  pInterval = 0 , prInterval = 0 , qrsWidth = 0;
	float[] qrsValues, stValues;

	public MeasureMeticulous(Scale scale, Rect bounds, 
			 MeasureMeticulousAble measureSource) {
		super();
		this.paint = new Paint();
		this.measureSource = measureSource;
		this.bounds = bounds;
		selectionRect = new Rect();

		this.scale = scale;
		this.rulers = new MeasureRuler[7];
		this.qrsValues = new float[this.measureSource.getMeasureChannelsNum()];
		this.stValues = new float[this.measureSource.getMeasureChannelsNum()];
		rulerWidth = (int) (this.scale.getmScreen().getXDPMM() * 5);
		int start = this.bounds.left;
		int width = this.bounds.width();
		// Rulers start at 1/8 to 7/8 of the width, e.g. left 0 and width 800 give 100, 200, …,
		// 700.
		int gap = width / 8;
		for (int i = 0; i < rulers.length; i++) {
			rulers[i] = new MeasureRuler();
			rulers[i].setRect(start + (i + 1) * gap);
		}
		computeMeasures();

	}

	public void draw(Canvas canvas) {
		drawRulers(canvas);
		drawSelection(canvas);
		drawLabels(canvas);
	}

	boolean hasSelection() {
		return selectedIndex >= 0 && selectedIndex < 7;
	}

	void drawRulers(Canvas canvas) {
		int bottom = this.bounds.bottom;
		int top = this.bounds.top;
		paint.setColor(Color.BLACK);
		paint.setStyle(Style.STROKE);
		for (int i = 0; i < rulers.length; i++) {
			int x = rulers[i].getmPositon();
			canvas.drawLine(x, top, x, bottom, paint);
		}
		int x = rulers[centerIndex].getmPositon();
		paint.setColor(Color.BLUE);
		paint.setStyle(Style.STROKE);
		canvas.drawLine(x, top, x, bottom, paint);
	}

	public void onTouchEvent(MotionEvent event) {

		int viewportX = (int) event.getX();
		int viewportY = (int) event.getY();
		// A touch outside the bounds moves nothing; it only reselects the centre ruler and resets
		// the band around it.
		if (!bounds.contains(viewportX, viewportY)) {
			selectedIndex = centerIndex;
			int x = rulers[selectedIndex].getmPositon();
			selectionRect.set(x - this.rulerWidth / 2, bounds.top,
					x + this.rulerWidth / 2, bounds.bottom);
			return;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			// A down inside the current band keeps the selection, so a following move drags it.
			if (!isInSelection(viewportX, viewportY)) {
				selectNearestRuler(viewportX);
			}
			break;
		case MotionEvent.ACTION_MOVE:

			if (isInSelection(viewportX, viewportY)) {
				dragSelected(viewportX);
			}
			break;
		default:
			break;
		}
	}

	boolean isInSelection(int x, int y) {
		if (selectionRect == null)
			return false;
		return selectionRect.contains(x, y);
	}

	/**
	 * Ties go to the later ruler because of `<=`, and a touch farther than the view width from
	 * every ruler selects none; measures are recomputed either way.
	 */
	void selectNearestRuler(int viewportX) {
		int distance = bounds.width();
		int selected = -1;
		for (int i = 0; i < rulers.length; i++) {
			int curDistance = Math.abs(viewportX - rulers[i].position);
			if (curDistance <= distance) {
				distance = curDistance;
				selected = i;
			}
		}
		if (selected != -1) {
			selectedIndex = selected;
			int x = rulers[selectedIndex].getmPositon();
			selectionRect.set(x - this.rulerWidth / 2, bounds.top,
					x + this.rulerWidth / 2, bounds.bottom);
		}
		computeMeasures();
	}

	void dragSelected(int x) {
		if (!hasSelection())
			return;

		int min = 0;
		int max = 0;
		// Inner rulers stay between their neighbours, and the outer rulers stay half a band from
		// the view edge, e.g. left 0 and rulerWidth 40 give ruler 0 a minimum of 20.
		if (selectedIndex > 0 && selectedIndex < 6) {
			min = rulers[selectedIndex - 1].position;
			max = rulers[selectedIndex + 1].position;
		} else if (selectedIndex == 0) {
			min = bounds.left + this.rulerWidth / 2;
			max = rulers[selectedIndex + 1].position;
		} else if (selectedIndex == 6) {
			min = rulers[selectedIndex - 1].position;
			max = this.bounds.right - this.rulerWidth / 2;
		}
		if (x < min || x > max)
			return;
		if (selectedIndex == centerIndex) {
			// the center ruler moves all rulers together, as long as they stay inside
			int delta = x - rulers[centerIndex].position;
			int minX = bounds.left + this.rulerWidth / 2;
			int maxX = bounds.right - this.rulerWidth / 2;
			// If either outer ruler would leave the bounds, none of the rulers moves.
			if (rulers[0].position + delta >= minX
					&& rulers[6].position + delta <= maxX) {
				for (int i = 0; i < rulers.length; i++) {
					rulers[i].shift(delta);
				}
			}
		} else
			rulers[selectedIndex].setRect(x);
		int xx = rulers[selectedIndex].getmPositon();
		selectionRect.set(xx - this.rulerWidth / 2, bounds.top, xx
				+ this.rulerWidth / 2, bounds.bottom);
		computeMeasures();

	}

	void drawSelection(Canvas canvas) {
		if (hasSelection()) {
			paint.setColor(Color.GRAY);
			canvas.drawRect(selectionRect, paint);
		}
		paint.setColor(Color.CYAN);
	}

	void drawLabels(Canvas canvas) {
		// Each channel gets a row 2 mV tall in pixels, shifted by the source's vertical offset;
		// rows outside the visible range are skipped.
		int lineSpace = (int) (2 * scale.getPixelNumPerMV());
		int startY = bounds.top + lineSpace;
		paint.setTextSize(30);
		paint.setTextAlign(Align.CENTER);

		int offsetY = measureSource.getmOffsetY();
		int minViewY = bounds.top + offsetY + 10;
		int maxViewY = bounds.height() + offsetY;
		String[] leads = EcgConstant.ECG_TYPE.getEcgTypeLeadTitle(scale.getmCollector().getmEcgType());
		int y;
		for (int i = 0; i < stValues.length; i++) {
			 y = startY + i * lineSpace + offsetY;

			if (y + scale.getPixelNumPerMV() < 0) {
				continue;
			}
			if (y - scale.getPixelNumPerMV() > maxViewY - minViewY) {
				continue;
			}

			// Needs at least as many lead titles as channels.
			String text = leads[i] + ": QRS["
					+ qrsValues[i] + "mV],ST["
					+ stValues[i] + "mV]";
			paint.setColor(Color.WHITE);
			// The white copy drawn one pixel lower-right serves as a shadow under the red text.
			canvas.drawText(text, bounds.left + bounds.width() / 2 + 1, y + 1, paint);

			paint.setColor(Color.RED);
			canvas.drawText(text, bounds.left + bounds.width() / 2, y, paint);
		}

		String text = "" + "P" + interphase + "：" + pInterval + "," + "PR" + interphase + ":"
				+ prInterval + "," + "QRS" + interphase + "：" + qrsWidth;

		y = bounds.bottom;
		int x = bounds.left + bounds.width() / 2;
			paint.setColor(Color.WHITE);
			paint.setStyle(Style.STROKE);
			canvas.drawText(text, x + 1, y + 1, paint);

			paint.setColor(Color.RED);
			canvas.drawText(text, x, y, paint);


	}

	public void setInterphase(String interphase) {
		this.interphase = interphase;
	}

	void computeMeasures() {

		// P is ruler 0 to 1, PR is ruler 0 to 2, and the QRS width is ruler 2 to 4.
		pInterval = MeasureRuler.distanceMs(rulers[0], rulers[1], scale);
		prInterval = MeasureRuler.distanceMs(rulers[0], rulers[2], scale);
		qrsWidth = MeasureRuler.distanceMs(rulers[2], rulers[4], scale);
		for (int i = 0; i < stValues.length; i++) {
			// QRS amplitude is the value at ruler 3 minus ruler 2, and ST is ruler 5 minus ruler
			// 4; either stays 0 when a ruler has no sample.
			int q0 = getRulerValue(rulers[3], i);
			int q1 = getRulerValue(rulers[2], i);
			int s0 = getRulerValue(rulers[5], i);
			int s1 = getRulerValue(rulers[4], i);

			// 5000 marks a ruler outside the channel data
			int qrs = 0, st = 0;
			if (q0 != 5000
					&& q1 != 5000) {
				qrs = q0 - q1;
			}
			if (s0 != 5000
					&& s1 != 5000) {

				st = s0 - s1;
			}

			// Truncates to three decimals, e.g. 1.23456 mV gives 1234, then 1.234.
			qrsValues[i] = (int) (toMillivolts(qrs) * 1000) / 1000f;
			stValues[i] = (int) (toMillivolts(st) * 1000) / 1000f;
		}

	}

	/**
	 * The ruler's pixel position is used directly as the sample index; positions outside 0 to the
	 * channel width return 5000.
	 */
	int getRulerValue(MeasureRuler ruler, int channel) {
		int index = ruler.position;
		if (index < measureSource.getMeasureSingleChannelWidth() && index >= 0) {
			return measureSource.getMeasureValue(channel, index);
		} else {
			return 5000;
		}
	}

	/**
	 * Converts a raw sample count to millivolts by multiplying it by the scale's getBitMV.
	 */
	float toMillivolts(int raw) {
		return (float) ((double) raw * scale.getBitMV());
	}

}
