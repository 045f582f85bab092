/*
 * Draws five vertical measuring lines inside `bounds` and labels each of the four gaps between
 * neighbouring lines with its length in milliseconds, converted through the `Scale`. A touch down
 * inside `bounds` selects the nearest line and places a hit rectangle around it. A move that stays
 * inside that rectangle drags the line, limited by its neighbours or the bounds edges. Each
 * position change recomputes `intervals`, which `draw` then reads. One `Paint` is shared by all
 * three drawing steps, so `drawRulers` uses whatever colour the label step left, which is black.
 */
package com.valbedor.common.ontouch;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.valbedor.param.ecg.Scale;

/**
 * 心率标尺：5条竖线，显示相邻竖线之间的间隔毫秒数
 *
 */
public class MeasureRhythm {


	public static final int DEFAULT_BUTTON_WIDTH = 100;
	Rect bounds;
	Scale scale;

	MeasureRuler[] rulers;
	int[] intervals;
	
	/** -1 means no selection */
	int selectedIndex = -1; 
	Rect selectedRect;

	Paint paint = new Paint();

	public MeasureRhythm(Scale scale,Rect bounds) {
		this.bounds = bounds;
		this.selectedRect = new Rect();
		this.scale = scale;
		this.rulers = new MeasureRuler[5];

		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);

		int start = bounds.left;
		// Lines start at the 1st to 5th sixths of the width, e.g. left 0 and width 600 give 100,
		// 200, 300, 400, 500.
		int step = bounds.width() / 6;
		for (int i = 0; i < rulers.length; i++) {
			rulers[i] = new MeasureRuler();
			rulers[i].setRect(start + (i + 1) * step);
		}
		// There is one interval per neighbouring pair, so there are four, and `updateIntervals`
		// reads `rulers[i+1]`.
		this.intervals = new int[4];
		updateIntervals();
	}

	public void draw(Canvas canvas) {
		drawRulers(canvas);
		drawSelection(canvas);
		drawIntervalLabels(canvas);
	}

	boolean hasSelection() {
		// The index is checked against both ends because -1 marks "nothing selected".
		return selectedIndex >= 0 && selectedIndex < rulers.length;
	}

	void drawRulers(Canvas canvas) {
		int yb = bounds.bottom;
		int yt = bounds.top;
		for (int i = 0; i < rulers.length; i++) {
			float xi = rulers[i].getmPositon();
			canvas.drawLine(xi, yt, xi, yb, paint);
		}
	}

	
	/***
	 * 按下时选中最近的标尺，拖动时移动选中的标尺
	 * @param event
	 */
	public void onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		if(!bounds.contains(x, y)) {
			return;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press inside the current hit rectangle keeps the selection; any other press inside
			// `bounds` reselects.
			if(!isSelectedAt(x,y)) {
				selectNearest(x);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag is followed only while the finger stays in the 100 px hit band, so a fast
			// swipe that leaves it stops moving the line.
			if(isSelectedAt(x,y)) {
				moveSelected(x);
			}
			break;
		}
	}

	boolean isSelectedAt(int x,int y) {
		if(selectedRect == null) {
			return false;
		}else {
			return selectedRect.contains(x,y);
		}
	}
	
	/**
	 * 选中离x最近的标尺
	 * @param x
	 */
	void selectNearest(int x) {//选择最近的
		// Only lines within one bounds-width of `x` qualify, and `<=` gives ties to the later
		// index, e.g. x=150 between lines at 100 and 200 selects 200.
		int d = bounds.width();
		int ix = -1;
		for (int i = 0; i < rulers.length; i++) {
			int dx = Math.abs(x - rulers[i].getmPositon());
			if (dx <= d) {
				d = dx;
				ix = i;
			}
		}
		if (ix != -1) {
			selectedIndex = ix;
			int selectedX = rulers[selectedIndex].getmPositon();
			// The hit rectangle is `DEFAULT_BUTTON_WIDTH` wide and centred on the line, e.g.
			// 150..250 for a line at 200.
			selectedRect.set(selectedX - DEFAULT_BUTTON_WIDTH / 2, bounds.top, selectedX + DEFAULT_BUTTON_WIDTH / 2, bounds.bottom);
		}
		updateIntervals();
	}

	void moveSelected(int x){
		if(hasSelection()) {
			int l = 0;
			int r = 0;
			// Inner lines are held between their neighbours, and end lines between a neighbour and
			// half a button width from the edge, so left-to-right order is kept.
			if(selectedIndex > 0 && selectedIndex < 4) {//选的在中间
				 l = rulers[selectedIndex-1].getmPositon();
				 r = rulers[selectedIndex+1].getmPositon();
			}else if(selectedIndex == 0) {//选的是最左边
				 l = bounds.left + DEFAULT_BUTTON_WIDTH / 2;
				 r = rulers[selectedIndex+1].getmPositon();
			}else if(selectedIndex == 4){//选的是最右边
				 l = rulers[selectedIndex-1].getmPositon();
				 r = bounds.right - DEFAULT_BUTTON_WIDTH / 2;
			}
			// Reaching a neighbour exactly is allowed, so two lines can overlap and give a 0 ms
			// interval.
			if(x < l || x > r) {
				return ;//不响应
			}
			rulers[selectedIndex].setRect(x);
			int selectedX = rulers[selectedIndex].getmPositon();
			selectedRect.set(selectedX-DEFAULT_BUTTON_WIDTH/2, bounds.top, selectedX + DEFAULT_BUTTON_WIDTH / 2, bounds.bottom);
			updateIntervals();
		}
	}

	/**
	 * 画出选中标尺的区域
	 * @param canvas
	 */
	void drawSelection(Canvas canvas) {//画出当前的 选中的
		if(hasSelection()) {
			paint.setColor(Color.GRAY);
			canvas.drawRect(selectedRect, paint);
		}
	}
	
	/**
	 * 在每个间隔中部写入间隔ms
	 * @param canvas
	 */
	void drawIntervalLabels(Canvas canvas) {
		int step = bounds.height() / 4;
		paint.setTextSize(20);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.BLACK);
		for (int i = 0; i < intervals.length; i++) {
			String text = intervals[i] + "ms";
			// The label sits at the horizontal midpoint of its gap.
			int x = rulers[i].getmPositon() + (rulers[i+1].getmPositon() - rulers[i].getmPositon())/2;
			// Labels are staggered into four horizontal bands, shifted down by the 20 px text
			// size, e.g. top 0 and height 400 give y = 70, 170, 270, 370.
			canvas.drawText(text, x, step * i + step / 2 + bounds.top + 20, paint);
		}
	}
	
	void updateIntervals() {
		for (int i = 0; i < intervals.length; i++) {
			intervals[i] = MeasureRuler.distanceMs(rulers[i],rulers[i+1], scale);
		}
	}

}
