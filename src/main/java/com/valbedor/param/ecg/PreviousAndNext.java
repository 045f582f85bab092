/*
 * Draws and hit-tests a strip for stepping between marked events. setRect splits the given area
 * into a 20-pixel tag band on top and a navigation zone below. setMax stores the event count, and
 * setPrev and setNext store the neighbouring events with their zero-based indices and cache
 * "index+1/max" position text. drawPreviousAndNext paints the tag band, then a left and/or right
 * arrow with that text. onTouchPreviousAndNext maps a touch on the left or right half of the zone
 * to PREVIOUS or NEXT, and expects setRect to have set navRect first.
 */
package com.valbedor.param.ecg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;

import com.valbedor.common.Arrow;

public class PreviousAndNext {
	/**
	 * Results of onTouchPreviousAndNext; NO means the touch selects nothing.
	 */
	public static final int NEXT = 2;
	public static final int PREVIOUS = 1;
	public static final int NO = -1;
	Rect rect = null;
	/**
	 * Lower navigation zone, below the 20-pixel tag band.
	 */
	Rect navRect = null;
	Rect tagRect = null;
	Rect tempRect = null;
	Rect auxRect = null;
	MarkEvent previousEvent = null;
	MarkEvent nextEvent = null;
	/**
	 * Total number of events; 0 hides the arrows and the position text.
	 */
	int max = 0;
	/**
	 * Zero-based index of the previous event, or -1 when there is none.
	 */
	long previousIndex = -1;
	long nextIndex = -1;
	String prevPosText = null;
	String nextPosText = null;
	String prevLabelTop = null;
	String prevLabelBottom = null;
	String nextLabelTop = null;
	String nextLabelBottom= null;
	Paint paint = new Paint();
	long fileStartTime;
	float sampleRate = 1;

	public void setRect(Rect newRect) {
		rect = newRect;
		if(rect == null) {
			navRect = null;
			tagRect = null;
			return;
		}
		// For rect (0,0,600,100) this gives tagRect (0,0,600,20) and navRect (0,20,600,100).
		tagRect = new Rect(rect.left,
				rect.top,
				rect.right,
				rect.top+20);
		navRect = new Rect(rect.left,
				rect.top+20,
				rect.right,
				rect.bottom);

	}

	public MarkEvent getPrevious(){
		return previousEvent;
	}

	public MarkEvent getNext() {
		return nextEvent;
	}

	/**
	 * Position text is cached only in setPrev and setNext, so call this before them for the new
	 * max to show.
	 */
	public void setMax(int max, long startTime,float rate) {
		this.max = max;
		this.fileStartTime = startTime;
		this.sampleRate = rate;
		Log.v(getClass().getSimpleName(), "max="+max+",fileStartTime="+fileStartTime+",sample="+sampleRate);
	}

	/**
	 * For previousIndex 4 and max 12 this returns "5/12".
	 */
	public String getPrevPos() {
		if(max == 0 || previousIndex == -1) return null;
		else return "" + (previousIndex+1) + "/" + max;
	}

	public String getNextPos() {
		if(max == 0 || nextIndex == -1) return null;
		else return "" + (nextIndex+1) + "/" + max;
	}

	/**
	 * A null event clears the index and labels, and the cached position text is refreshed in both
	 * cases.
	 */
	public void setPrev(MarkEvent previousEvent,long index) {
		if(previousEvent == null) {
			this.previousEvent = null;
			previousIndex = -1;
			prevLabelTop = prevLabelBottom = null;
		} else {
			this.previousEvent = previousEvent;
			this.previousIndex = index;
			Log.v(getClass().getSimpleName(), "setPrev");
		}

		prevPosText = getPrevPos();
	}

	public void setNext(MarkEvent nextEvent,int index) {
		if(nextEvent == null) {
			this.nextEvent = null;
			nextIndex = -1;
			nextLabelTop = nextLabelBottom = null;
		} else {
			this.nextEvent = nextEvent;
			this.nextIndex = index;
			Log.v(getClass().getSimpleName(), "setNext");
		}
		nextPosText = getNextPos();
	}



	/**
	 * For a navRect with left 0, width 600 and height 90, each arrow cell is 100 wide, so the
	 * arrows span x 0..100 and 500..600 over the middle 30-pixel band. Text is 20 high and centred
	 * at x 200 for previous and 400 for next.
	 */
	public void drawPreviousAndNext(Canvas c) {
		drawTag(c);
		if(navRect == null)	return;

		// After reset the paint has its default black colour, so the whole zone is filled as a
		// background before the arrows.
		paint.reset();
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		c.drawRect(navRect, paint);

		int w = navRect.width()/6;
		int h = navRect.height();
		int segmentHeight = h/3;
		int top =navRect.top+segmentHeight;
		int bottom = top+segmentHeight;
		int left1 = navRect.left;
		int right1 = left1+w;
		int left2 = navRect.right-w;
		int right2 = navRect.right;
		int zoneCenter = (navRect.right-navRect.left)/2;
		int arrow = zoneCenter - w;
		int arrow2Center = navRect.centerX();

		if(max>0){
			if(previousEvent != null) {
				Arrow.drawLeftArrow(c,left1,top, right1, bottom, Color.WHITE,paint);
				paint.reset();
				paint.setTextSize(segmentHeight*2/3);
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setColor(Color.WHITE);
				// Top and bottom labels sit on the arrow band's edges, and the position text sits
				// on the zone's bottom edge.
				if(prevLabelTop != null) c.drawText(prevLabelTop, arrow2Center - arrow/2, top, paint);
				if(prevLabelBottom != null) c.drawText(prevLabelBottom, arrow2Center - arrow/2, bottom, paint);
				c.drawText(prevPosText, arrow2Center - arrow/2, navRect.bottom, paint);
			}
			if(nextEvent != null) {
				Arrow.drawRightArrow(c,left2,top, right2, bottom, Color.WHITE,paint);
				paint.reset();
				paint.setTextSize(segmentHeight*2/3);
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setColor(Color.WHITE);
				if(nextLabelTop != null) c.drawText(nextLabelTop, arrow2Center+arrow/2, top, paint);
				if(nextLabelBottom != null) c.drawText(nextLabelBottom, arrow2Center+arrow/2, bottom, paint);
				c.drawText(nextPosText, arrow2Center+ arrow/2, navRect.bottom, paint);
			}
		}

	}

	/**
	 * The text is as tall as the band, and a red up-arrow fills a square the band's height at the
	 * left, with the text starting just right of it.
	 */
	public void drawTag(Canvas c) {
		if(tagRect == null)	return;
		int w = tagRect.width();
		int h = tagRect.height();
		int wText = h;

		paint.reset();
		paint.setTextSize(tagRect.height());
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setColor(Color.WHITE);
		c.drawText("打标事件", tagRect.left+wText, tagRect.bottom, paint);

		Arrow.drawUpArrow(c,tagRect.left,
				tagRect.top,
				tagRect.left+wText,
				tagRect.bottom,
				Color.RED,
				paint);
	}

	/**
	 * A touch exactly on the centre line returns NO, as does a touch on a side with no event.
	 */
	public int onTouchPreviousAndNext(MotionEvent event) {
		int x = (int) event.getX();
		int y =(int)event.getY();
		if(!navRect.contains(x,y))	return NO;

		if(x<navRect.centerX() && previousEvent != null) return PREVIOUS;
		if(x>navRect.centerX() && nextEvent != null) return NEXT;
		return NO;
	}

}
