/*
 * Turns two-finger drags into axis-specific zoom callbacks, and presses inside `zoomR` into XY
 * zoom callbacks. `oldX`/`oldY` hold the first finger's last point and `oldX2`/`oldY2` the
 * second's. A value of -1 means that finger is not tracked. A DOWN must come before MOVEs count,
 * and zoom events are throttled to one per 300 ms.
 */
package com.valbedor.common.ontouch;

import android.graphics.RectF;
import android.view.MotionEvent;

public class ZoomTouch {
	TouchZoomEvent listener;//接口事件
	private float oldX = -1;
	private float oldY = -1;
	private float oldX2 = -1;
	private float oldY2 = -1;
	long lastZoomTime = 0;//上次控制时间
	private RectF zoomR = new RectF();//模式放大、缩小 按钮区域
	boolean enabled = true;
	public void setTouchEvent(TouchZoomEvent zoomEvent) {
		this.listener = zoomEvent;
	}

	/**
	 * 
	 * @param event
	 * @return true 消耗了事件，不用继续传递
	 */
	public boolean handleTouch(MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;

		if (action == MotionEvent.ACTION_MOVE) {
			// Moves are ignored until a DOWN records the first finger.
			if (oldX < 0 && oldY < 0) {
				// 非开始状态，不处理
				return false;
			}
			// 手指1坐标
			float x = event.getX(0);
			float y = event.getY(0);

			// 手指2坐标
			if (event.getPointerCount() > 1) {
				// The first move that shows a second finger only records its position, so a later
				// move has a baseline.
				if (oldX2 < 0 && oldY2 < 0) {
					oldX2 = event.getX(1);
					oldY2 = event.getY(1);
				} else {
					if (enabled) {// 放大、缩小使能
						// 防止300ms 内激发多次事件
						if (System.currentTimeMillis() - lastZoomTime < 300) {
							return false;
						}

						float x2 = event.getX(1);
						float y2 = event.getY(1);

						float nowlx = Math.abs(x - x2);
						float nowly = Math.abs(y - y2);
						float lastlx = Math.abs(oldX - oldX2);
						float lastly = Math.abs(oldY - oldY2);

						// These are the slopes of each finger's own movement. Both at or below
						// 0.577 (tan 30°) means horizontal, and both at or above 1.732 (tan 60°)
						// means vertical.
						float nowl = Math.abs(y - oldY)
								/ Math.abs(x - oldX);
						float nowl2 = Math.abs(y2 - oldY2)
								/ Math.abs(x2 - oldX2);
						if (nowl <= 0.577 && nowl2 <= 0.577) {// 角度在0度左右。X放大、缩小
							// The ratio of the current finger gap to the previous one must lie
							// within about ±10% to fire, e.g. a gap going from 100 to 105 gives
							// 1.05 and calls `zoomOutX`. A larger jump fires nothing.
							float sub = nowlx / lastlx;
							if (sub > 0.909 && sub < 1.100) {
								if (sub > 1) {
									listener.zoomOutX();
									lastZoomTime = System.currentTimeMillis();
									return true;
								} else if (sub < 1) {
									listener.zoomInX();
									lastZoomTime = System.currentTimeMillis();
									return true;
								}
							}
						} else if (nowl >= 1.732 && nowl2 >= 1.732) {// 角度在90度
							// y放大、缩小
							float sub = nowly / lastly;
							if (sub > 0.909 && sub < 1.100) {
								if (sub > 1) {
									listener.zoomOutY();
									lastZoomTime = System.currentTimeMillis();
									return true;
								} else if (sub < 1) {
									listener.zoomInY();
									lastZoomTime = System.currentTimeMillis();
									return true;
								}
							}
						} else if( nowl < 1.732 && nowl > 0.577 && nowl2 < 1.732 && nowl2 > 0.577){ 
							// 斜向，按移动较大的方向计算XY放大、缩小
							float sub ;
							// For a diagonal drag, the ratio is taken on the axis where the first
							// finger moved more.
							if(Math.abs(x - oldX) >= Math.abs(y-oldY)) {
								//取 X轴的放大、缩小
								sub = nowlx / lastlx;
							}else {
								sub = nowly / lastly;
							}
							if (sub > 0.909 && sub < 1.100) {
								if (sub > 1) {
									listener.zoomOutXY();
									lastZoomTime = System.currentTimeMillis();
									return true;
								} else if (sub < 1) {
									listener.zoomInXY();
									lastZoomTime = System.currentTimeMillis();
									return true;
								}
							}
						}
						// Stored points advance only when no zoom fired. After a zoom, the method
						// returns early, so the next move is compared with the pre-zoom points.
						oldX2 = x2;
						oldY2 = y2;
					}

				}
			}

			oldX = x;
			oldY = y;

		} else if (action == MotionEvent.ACTION_DOWN) {
			oldX = event.getX(0);
			oldY = event.getY(0);

			if (enabled && zoomR.contains(oldX, oldY)) { // 识别到需要放大缩小的点
				// The button area is split into thirds: left zooms in, middle zooms out, and the
				// right third fires nothing but still consumes the press.
				if (oldX < zoomR.left + zoomR.width() / 3f) {
					listener.zoomInXY();
				} else if (oldX < zoomR.left + zoomR.width() * 2f / 3f) {
					listener.zoomOutXY();
				}
				return true; // 消耗了事件
			}
		} else if (action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_POINTER_UP) {
			oldX = 0;
			oldY = 0;
			oldX2 = -1;
			oldY2 = -1;
			//action == MotionEvent.ACTION_POINTER_UP  针对的是两个点按压后，抬起第二个点
			if (action == MotionEvent.ACTION_POINTER_UP) {
				// After a second finger lifts, the first finger is untracked, so moves are ignored
				// until the next DOWN.
				oldX = -1;
				oldY = -1;
			}
		}

		return false;
	}
	
	/**
	 * @param type
	 * @return true if zoom in
	 */
	public static boolean isZoomIn(int type) {
		// Only 1 means zoom in; `isZoomOut` accepts only -1.
		return type == 1;
	}

	/**
	 * @param type
	 * @return true if zoom out
	 */
	public static boolean isZoomOut(int type) {
		return type == -1;
	}

	
}
