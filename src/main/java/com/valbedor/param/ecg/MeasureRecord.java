/*
 * Keeps at most one ECG measurement tool active, either a rhythm tool or a meticulous one. Each
 * init call first closes the current tool, then builds the new one for the given scale and
 * rectangle and raises its flag. touch forwards events, draw paints only the active tool, and
 * closeMeasure drops both tools.
 */
package com.valbedor.param.ecg;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.valbedor.common.ontouch.MeasureMeticulous;
import com.valbedor.common.ontouch.MeasureMeticulousAble;
import com.valbedor.common.ontouch.MeasureRhythm;

public class MeasureRecord {
	MeasureRhythm measureRhythm;
	MeasureMeticulous measureMeticulous;
	boolean rhythmActive = false;
	boolean meticulousActive = false;

	public boolean isMeasure() {
		return rhythmActive || meticulousActive;
	}

	public void initMeasureRhythm(Scale scale, Rect subEcgRect) {
		closeMeasure();
		measureRhythm = new MeasureRhythm(scale, subEcgRect);
		rhythmActive = true;
	}

	public void initMeasureMeticulous(Scale scale, Rect subEcgRect,
			MeasureMeticulousAble measureCurve) {
		closeMeasure();
		measureMeticulous = new MeasureMeticulous(scale, subEcgRect,
				measureCurve);
		meticulousActive = true;
	}

	public void closeMeasure() {
		measureMeticulous = null;
		measureRhythm = null;
		rhythmActive = false;
		meticulousActive = false;
	}
	
	/**
	 * Relies only on the flags, which become true only after the matching init has stored its
	 * tool.
	 */
	public void touch(MotionEvent event){
		if(meticulousActive){
			measureMeticulous.onTouchEvent(event);
		}
		if(rhythmActive){
			measureRhythm.onTouchEvent(event);
		}
	}

	public void draw(Canvas canvas) {
		if (measureRhythm != null&&rhythmActive) {
			measureRhythm.draw(canvas);
		}
		if (measureMeticulous != null&&meticulousActive) {
			measureMeticulous.draw(canvas);
		}
	}
}
