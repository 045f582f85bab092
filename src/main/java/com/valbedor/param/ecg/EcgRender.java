/*
 * Draws ECG samples on an Android Canvas. Each sample gets one pixel of X, counting up from
 * startX, and a Y of startY minus (value − ZERO) × m, mirrored about ZERO first when reverse is
 * on, so larger values rise. Samples from int arrays or PixelQueues become polylines, line
 * segments or cubic curves, and a queue can be drawn as a window shifted by a moving X. A
 * calibration bar and a channel title can be drawn beside the trace. The cached X array, scale,
 * mirror flag, curve weights and scratch points belong to the instance, so all of its calls share
 * them.
 */
package com.valbedor.param.ecg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.Log;

public class EcgRender {
	public static final short ZERO = 0;
	public static final short ECG_INVALID_VALUE = 5000;
	private static EcgRender defaultRender;

	private PointF p1 = new PointF();
	private PointF p2 = new PointF();
	private PointF p3 = new PointF();
	private float firstMultiplier;
	private float secondMultiplier;

	/** 波形幅度缩放系数 */
	public float m = 0.3662f;
	private int[] mPointsX;
	private boolean mIsOpenReverse = false;

	/**
	 * Builds the shared instance on the first call, and every later caller shares its scale,
	 * mirror flag and weights.
	 */
	public static EcgRender getDefaultRender() {
		if (defaultRender == null) {
			defaultRender = new EcgRender();
		}
		return defaultRender;
	}

	public EcgRender() {
		setMultiplier(0.5f);
	}

	public void setIsOpenReverse(boolean isOpenReverse) {
		this.mIsOpenReverse = isOpenReverse;
	}

	/**
	 * With m at 0.3662, a value of 100 gives 36.62 above startY; with reverse on it becomes −100,
	 * giving −36.62, which is below the line.
	 */
	private float getY(int value) {
		if (mIsOpenReverse)
			value = Reverse(value, ZERO);
		float y = (value - ZERO) * m;
		return y;
	}

	/**
	 * 设置波形幅度缩放系数
	 * 
	 * @param m
	 */
	public void setM(float m) {
		this.m = m;
	}

	/**
	 * The two weights always sum to 1, so 0.5 puts every cubic control point halfway between
	 * neighbours. The assert runs only when assertions are enabled.
	 */
	public void setMultiplier(float multiplier1) {
		assert (multiplier1 > 0 && multiplier1 <= 1f);
		firstMultiplier = multiplier1;
		secondMultiplier = 1 - multiplier1;
	}

	/**
	 * The cached array is rebuilt when size or startX changes, so a later call with the same size
	 * and startX returns the earlier X values.
	 */
	private int[] getPointsX(int size, int startX) {
		if (mPointsX == null) {
			mPointsX = new int[size];
			initPointsX(mPointsX, startX);
		}
		// The size test guards the element read, because an empty array has no first X to compare.
		if (mPointsX.length != size || (size > 0 && mPointsX[0] != startX)) {
			mPointsX = new int[size];
			initPointsX(mPointsX, startX);
		}
		return mPointsX;
	}

	private void initPointsX(int[] pointsX, int startX) {
		for (int i = 0; i < pointsX.length; i++) {
			pointsX[i] = startX + i;
		}
	}

	public void drawECGPixelQueue(Canvas canvas, PixelQueue data, int startX,
			int startY, Paint paint) {
		int pointsX[] = getPointsX(data.getLength(), startX);
		drawPath(canvas, pointsX, data, startY, paint);
	}

	public void drawECGPixelQueueSegment(Canvas canvas, PixelQueue pixelQueue,
			int startX, int stopX, int pointX, int startY, Paint paint) {
		drawLines(canvas, pixelQueue, startX, stopX, pointX, startY, paint);
	}

	/**
	 * Draws every queue slot as one polyline and leaves the width, join, cap and anti-aliasing set
	 * on the caller's Paint. Slot 0 is read before the loop, so the queue must not be empty.
	 */
	public void drawPath(Canvas canvas, int[] pointsX, PixelQueue pixelQueue,
			int startY, Paint paint) {

		paint.setStrokeWidth(2);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setAntiAlias(true);
		Path p = new Path();
		p.moveTo(pointsX[0], startY - getY(pixelQueue.getValue(0)));
		for (int i = 0; i < pixelQueue.getLength(); i++) {
			float y = startY - getY(pixelQueue.getValue(i));
			float x = pointsX[i];
			p.lineTo(x, y);
		}
		canvas.drawPath(p, paint);
	}

	public void drawPath(Canvas canvas, PixelQueue pixelQueue, int startX,
			int stopX, int pointX, int startY, Paint paint) {
		Path p = new Path();
		boolean moveTo = false;
		// Slot i is drawn at x = i + pointX, so only slots startX − pointX to stopX − pointX land
		// in the area. For example, startX 0, stopX 100, pointX 30 and 200 slots give slots 0 to
		// 69 at x 30 to 99.
		int len = startX - pointX;
		int stoplen = stopX - pointX;
		if (len < 0) {
			len = 0;
		}

		if (stoplen > pixelQueue.getLength()) {
			stoplen = pixelQueue.getLength();
		}

		for (int i = len; i < stoplen; i++) {
			int x = i + pointX;
			float y = startY - getY(pixelQueue.getValue(i));
			if (x <= stopX && x >= startX) {
				// The first visible point opens the path, so the line does not start at the path's
				// origin.
				if (moveTo == false) {
					p.moveTo(x, y);
					moveTo = true;
				}
				p.lineTo(x, startY - getY(pixelQueue.getValue(i)));
			}
		}
		canvas.drawPath(p, paint);
	}

	/**
	 * 
	 * @param canvas
	 *            画布
	 * @param pixelQueue
	 *            需要绘制的数据
	 * @param startX
	 *            整个区域Ecg区域的起始点X
	 * @param stopX
	 *            Ecg区域的结束点X
	 * @param pointX
	 *            当前流动的棒的X坐标
	 * @param startY
	 * @param paint
	 */
	public void drawLines(Canvas canvas, PixelQueue pixelQueue, int startX,
			int stopX, int pointX, int startY, Paint paint) {
		paint.setStrokeWidth(2);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		int len = startX - pointX;
		int stoplen = stopX - pointX;

		if (len < 0) {
			len = 0;
		}

		if (stoplen > pixelQueue.getLength()) {
			stoplen = pixelQueue.getLength();
		}

		// Each segment takes four floats: start x, start y, end x and end y. The window in the
		// example above needs 280 floats, and slot i fills from index 4 × (i − len).
		int pointsSize = Math.abs(len - stoplen) * 4;
		float[] points = new float[pointsSize];

		for (int i = len; i < stoplen; i++) {
			int x = i + pointX;
			float y = startY - getY(pixelQueue.getValue(i));

			if (x > stopX) {
				continue;
			}
			if (x < startX) {
				continue;
			}
			int startIndex = (i - len) * 4;
			// 开始X值
			points[startIndex] = x;
			// 开始Y值
			points[startIndex + 1] = y;
			// 结束X值
			points[startIndex + 2] = x + 1;
			// Each segment ends one pixel to the right, at the next slot's value.
			// PixelQueue.getValue wraps the position by capacity, so the read for the last slot
			// stays in bounds.
			int index = i + 1;
			float y1 = startY - getY(pixelQueue.getValue(index));
			// 结束Y值
			points[startIndex + 3] = y1;
		}
		canvas.drawLines(points, paint);
	}



	/*
	 * draw wave to canvas
	 */

	public void drawECG(Canvas canvas, int[] ecg, Paint paint, int startX,
			int startY) {
		int pointsX[] = getPointsX(ecg.length, startX);
		float pointsY[] = fillPointsY(ecg, startY);// 填充点的y值

		drawPath(canvas, pointsX, pointsY, paint);
	}

	public void drawLine(Canvas canvas, int[] pointsX, float[] pointsY,
			Paint paint) {
		// n points give n − 1 separate segments, and pointsX must be at least as long as pointsY.
		for (int i = 0; i < pointsY.length - 1; i++) {
			float startX = pointsX[i];
			float startY = pointsY[i];
			int index = i + 1;
			float stopX = pointsX[index];
			float stopY = pointsY[index];
			canvas.drawLine(startX, startY, stopX, stopY, paint);
		}
	}

	public void drawPath(Canvas canvas, int[] pointsX, float[] pointsY,
			Paint paint) {
		Path p = new Path();
		p.moveTo(pointsX[0], pointsY[0]);

		for (int i = 0; i < pointsY.length; i++) {
			p.lineTo(pointsX[i], pointsY[i]);
		}
		canvas.drawPath(p, paint);
	}

	/**
	 * Each sample i adds one cubic. Its control points are sample i moved secondMultiplier of the
	 * way toward i + 1, and sample i + 1 itself. It ends at sample i + 1 moved firstMultiplier
	 * toward i + 2. With weights of 0.5 and points (0,0), (1,10), (2,0), the first cubic uses
	 * (0.5,5) and (1,10) and ends at (1.5,5).
	 */
	public void drawCubicPath(Canvas canvas, int[] pointsX, float[] pointsY,
			Paint paint) {
		Path p = new Path();
		p.moveTo(pointsX[0], pointsY[0]);

		int i = 0;
		while (i < pointsY.length) {
			// At the end the neighbour indices clamp to the last sample, so the final cubic
			// collapses onto it.
			int i2 = i + 1 < pointsY.length ? i + 1 : i;// 防溢出
			int i3 = i + 2 < pointsY.length ? i + 2 : i2;// 防溢出

			calc(pointsX, pointsY, p1, i, i2, secondMultiplier);
			p2.set(pointsX[i2], pointsY[i2]);
			calc(pointsX, pointsY, p3, i2, i3, firstMultiplier);

			p.cubicTo(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);
			i++;
		}
		canvas.drawPath(p, paint);
	}

	/**
	 * Linear interpolation: from (0,0) to (2,10) with 0.25, p is set to (0.5,2.5).
	 */
	private void calc(int[] pointsx, float[] pointsy, PointF p,
			int startIndex, int endIndex, float multiplier) {
		float fromX = pointsx[startIndex];
		float fromY = pointsy[startIndex];
		float toX = pointsx[endIndex];
		float toY = pointsy[endIndex];
		p.set(fromX + (toX - fromX) * multiplier, fromY
				+ (toY - fromY) * multiplier);
	}

	/**
	 * The indices point at an x in an interleaved x,y array, and the matching y is read from the
	 * next slot.
	 */
	@Deprecated
	private void calc(float[] startStopXY, PointF p, int startIndex,
			int endIndex, float multiplier) {
		float fromX = startStopXY[startIndex];
		startIndex++;
		float fromY = startStopXY[startIndex];
		float toX = startStopXY[endIndex];
		endIndex++;
		float toY = startStopXY[endIndex];
		p.set(fromX + (toX - fromX) * multiplier, fromY
				+ (toY - fromY) * multiplier);
	}

	@Deprecated
	public void drawCubicPath(Canvas canvas, float[] pointsXY, Paint paint) {
		Path p = new Path();
		float pointsY[] = pointsXY;
		p.moveTo(pointsY[0], pointsY[1]);

		int i = 0;
		while (i < pointsY.length) {
			int i2 = i + 2 < pointsY.length ? i + 2 : i;// 防溢出
			int i3 = i + 4 < pointsY.length ? i + 4 : i2;// 防溢出

			calc(pointsY, p1, i, i2, secondMultiplier);
			p2.set(pointsY[i2], pointsY[i2 + 1]);
			calc(pointsY, p3, i2, i3, firstMultiplier);

			p.cubicTo(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);
			i += 2;
		}
		canvas.drawPath(p, paint);
	}

	/**
	 * 填充点Y值
	 * 
	 * @param ecg
	 * @param startY
	 * @return
	 */
	private float[] fillPointsY(int[] ecg, int startY) {
		float[] pointsy = new float[ecg.length];
		for (int i = 0; i < ecg.length; i++) {
			pointsy[i] = startY - getY(ecg[i]);
		}
		return pointsy;
	}

	@Deprecated
	private float[] fillPoints(int[] ecg, int startX, int startY) {
		float[] pointsXY = new float[2 * ecg.length];
		for (int i = 0; i < ecg.length; i++) {
			int iStart = i * 2;
			pointsXY[iStart] = startX + i;// 可用 getPointsX 代替
			pointsXY[iStart + 1] = startY - getY(ecg[i]);// 还可用 fillPointsY
															// 代替
			Log.v("fillpoints", "pointsX:" + pointsXY[iStart] + ",pointsY:"
					+ pointsXY[iStart + 1]);
		}
		return pointsXY;
	}

	/**
	 * 绘制基准竖线
	 * 
	 * @param canvas
	 * @param paint
	 * @param startX
	 * @param bottom
	 *            画布底部Y
	 * @param middle
	 *            基准线竖线中间Y距离
	 */
	public void drawStand(Canvas canvas, Paint paint, int startX, int bottom,
			double middle) {
		// With bottom 300 and middle 100, the bar is 4 pixels wide and runs from y 200 to 300,
		// with 6-pixel ticks at both ends. The Paint is left in FILL style.
		float startY = (float) (bottom - middle);// 竖线开始的Y
		float standWidth = 2.0f;
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(startX - standWidth, startY, startX + standWidth,
				bottom, paint);
		// 绘制顶和底
		canvas.drawLine(startX - 3, startY, startX + 3, startY, paint);
		canvas.drawLine(startX - 3, bottom, startX + 3, bottom, paint);
	}

	public void drawChannelTitle(Canvas canvas, Paint paint, int startX,
			int bottom, String title, double middle, float fontSize, int textColor) {
		// The text starts 5 pixels right of startX and 20 pixels below the bar top that drawStand
		// uses for the same bottom and middle.
		float startY = (float) (bottom - middle);// 竖线开始的Y
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setTextSize(fontSize);
		paint.setColor(textColor);
		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(title, startX + 5, startY + 20, paint);
	}

	// Mirrors the value around start
	private static int Reverse(int value, int start) {
		// With start 10, a value of 15 becomes 5; with ZERO as start, this simply negates the
		// value.
		return start + start - value;
	}
}
