/*
 * Stores one measuring line's horizontal pixel position, and converts the absolute pixel gap
 * between two lines to milliseconds through the scale.
 */
package com.valbedor.common.ontouch;

import com.valbedor.param.ecg.Scale;

/**
 * 标尺
 *
 */
public class MeasureRuler {

	int position;

	public void setRect(int x) {
		this.position = x;
	}

	void shift(int dx) {
		position += dx;
	}

	public int getmPositon() {
		return position;
	}
	
	static int distancePx(MeasureRuler r1, MeasureRuler r2) {
		return Math.abs(r1.getmPositon() - r2.getmPositon());
	}

	static int distanceMs(MeasureRuler r1, MeasureRuler r2, Scale scale) {
		int px = distancePx(r1, r2);
		double one = scale.getOnePixelMillisecond();
		double ms = px * one;
		// The result is rounded to whole milliseconds, e.g. 50 px at 4.0 ms/px gives 200.
		int imm = (int) Math.round(ms);
		return imm;
	}

}
