/*
 * Turns touch events into zoom callbacks on a TouchZoomEvent listener. During a two-finger drag,
 * the slope of each finger's move classes the gesture as horizontal, vertical or diagonal, and the
 * change in finger spacing along that axis picks zoom in or out. A touch-down in the left or
 * middle third of zoomR fires an XY zoom. Both pointers' last positions persist between calls,
 * negative meaning unset, and zooms are limited to one per 300 ms.
 */
package com.calnenex.osdk.ecgbrowser;

import android.graphics.RectF;
import android.view.MotionEvent;

public class ZoomTouch {


	public void setTouchEvent(TouchZoomEvent listener) {
		this.listener = listener;
	}

	/**
	 * Called without a null check, so it must be set before any zoom can fire.
	 */
	TouchZoomEvent listener;
	
	
	
	private float oldX = -1;
	private float oldY = -1;

	private float oldX2 = -1;
	private float oldY2 = -1;

	long lastZoomTime = 0;

	public static boolean isZoomIn(int distance) {
		return distance == +1;
	}

	public static boolean isZoomOut(int distance) {
		return distance == -1;
	}
	
	
	private RectF zoomR = new RectF();
	
	boolean zoomEnabled  = true;
	
	public boolean handleTouch(MotionEvent event) {
		boolean toConsume = false;
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_MOVE) {
			// Negative means no ACTION_DOWN has been recorded since the last pointer release, so
			// the move is ignored.
			if (oldX < 0 && oldY < 0) {
				// this is first down
			} else {
				float newX = event.getX(0);
				float newY = event.getY(0);
				if (event.getPointerCount() > 1) {
					// With no stored second point, or with zoom turned off, this move only records
					// the second finger.
					if ((oldX2 < 0 && oldY2 < 0) || !zoomEnabled) {
						// this is first down
						oldX2 = event.getX(1);
						oldY2 = event.getY(1);
					} else {
						// Within 300 ms of the last zoom the event is dropped without storing the
						// new points, so the next comparison spans the whole pause.
						if(System.currentTimeMillis()-lastZoomTime < 300)
							return toConsume;
						float newX2 = event.getX(1);
						float newY2 = event.getY(1);
						float dx1 = Math.abs(newX - newX2);
						float dy1 = Math.abs(newY - newY2);
						float dx2 = Math.abs(oldX - oldX2);
						float dy2 = Math.abs(oldY - oldY2);
						// A move with no x change gives an infinite slope and counts as vertical;
						// no move at all gives NaN, which matches no branch.
						float slopeNew = Math.abs((newY - oldY)
								/ (newX - oldX));
						float slopeNew2 = Math.abs((newY2 - oldY2)
								/ (newX2 - oldX2));
						if (slopeNew <= 0.577 && slopeNew2 <= 0.577) {
							
							// this is x zoom
							float distance = dx1 / dx2;
							// Only spacing changes under about 10% per event count. Example:
							// spacing 100 to 105 gives 1.05 and zoomOutX, 100 to 95 gives 0.95 and
							// zoomInX, and 100 to 120 fires nothing.
							if (distance > 0.909 && distance < 1.1) {// 10% shrink or amplify
								if (distance > 1) {
									// zoom out
			
									listener.zoomOutX();
									lastZoomTime = System.currentTimeMillis();	
									// Returning here leaves the stored points unchanged.
									return true;
								} else if (distance < 1) {
									// zoom in
									listener.zoomInX();
									lastZoomTime = System.currentTimeMillis();
									return true;
								}
								
							}
						} else if (slopeNew >= 1.732 && slopeNew2 >= 1.732) {
		
							// this is y zoom
							float distance = dy1 / dy2;
							if (distance > 0.909 && distance < 1.1) {// 10% shrink or amplify
								if (distance > 1) {
									// zoom out
									listener.zoomOutY();
									lastZoomTime = System.currentTimeMillis();
									return true;
								} else if (distance < 1) {
									// zoom in
									listener.zoomInY();
									lastZoomTime = System.currentTimeMillis();
									return true;
								}
								
							}
						}
						else if(slopeNew > 0.577 && slopeNew < 1.732 && slopeNew2 > 0.577 && slopeNew2 < 1.732){
							float distance = 0;
							// A diagonal drag uses the ratio along whichever axis the first finger
							// moved further.
							if(Math.abs(newX-oldX) >= Math.abs(newY-oldY))
								distance = dx1 / dx2;
							else
								distance = dy1 / dy2;
							if (distance > 0.909 && distance < 1.1) {// 10% shrink or amplify
								if (distance > 1) {
									// zoom out
									listener.zoomOutXY();
									lastZoomTime = System.currentTimeMillis();
									return true;
								} else if (distance < 1) {
									// zoom in
									listener.zoomInXY();
									lastZoomTime = System.currentTimeMillis();
									return true;
								}
								
							}
						}
		
						// store second point
						oldX2 = newX2;
						oldY2 = newY2;
					}
				}
		
				// store first point
				oldX = newX;
				oldY = newY;
			}
		} else if (action == MotionEvent.ACTION_DOWN) {
			oldX = event.getX(0);
			oldY = event.getY(0);
			
			if(zoomEnabled && zoomR.contains(oldX, oldY)){
				
				// The left third zooms in and the middle third zooms out; the right third fires
				// nothing, but the event is still consumed.
				if(oldX < zoomR.left + zoomR.width()/3){
					listener.zoomInXY();
				}
				else if(oldX < zoomR.left + zoomR.width()*2/3){
					listener.zoomOutXY();
				}
				
				toConsume = true;
				
			}
		} else if (action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_POINTER_UP) {
			// ACTION_UP sets 0, which the negative check does not treat as unset.
			// ACTION_POINTER_UP sets -1, so moves are ignored until the next ACTION_DOWN. Both
			// clear the second finger.
			oldX = 0;
			oldY = 0;
			oldX2 = -1;
			oldY2 = -1;
			if (action == MotionEvent.ACTION_POINTER_UP) {
				oldX = -1;
				oldY = -1;
			}
		}
		// True only when a zoom fired or a touch-down landed in zoomR.
		return toConsume;
	}
}
