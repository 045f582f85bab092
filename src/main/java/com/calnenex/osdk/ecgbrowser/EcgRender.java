/*
 * Turns ECG sample values into lines on an Android Canvas. A value becomes a y coordinate as
 * zeroLineY minus (value + ZERO) times m, and sample i becomes x = startx + i times xspace. The x
 * array is cached in xPoints and rebuilt only when its inputs change. Samples can be drawn as a
 * straight path over a whole PixelQueue or array, as clipped segments between two x limits, or as
 * a cubic curve smoothed with control points made by calc. Helpers also draw the baseline marker
 * bar and each channel's title text.
 */
package com.calnenex.osdk.ecgbrowser;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

public class EcgRender {

	public static final int ZERO = 0;// 零点坐标
	public static final int ECG_INVALID_VALUE = 16000;//白心电图无效值

	/**
	 * The cached x coordinates, together with the startx and xspace used to build them; getXPoints
	 * compares these to decide whether to rebuild.
	 */
	int[] xPoints;
	private int xPointsStartx;
	private float xPointsXspace;

	// Control point
	private float firstMultiplier;
	/**
	 * The two multipliers always add up to 1; p1 to p3 are scratch points reused by every
	 * drawCubicPath call.
	 */
	private float secondMultiplier;
	private PointF p1 = new PointF();
	private PointF p2 = new PointF();
	private PointF p3 = new PointF();

	/**
	 * With m at 3.662, a value of 100 is drawn 366.2 pixels above the zero line.
	 */
	private float m = 3.662f; // 基线值转换为像素时的系数
	private float xspace = 1f;

	public EcgRender() {
		this.setMultiplier(0.5f);
	}

	/**
	 * ZERO is 0, so this is value × m; callers subtract the result from zeroLineY because canvas y
	 * grows downward.
	 */
	float valueToPixel(int value) {
		return (value + ZERO) * m;
	}

	public void setM(float m) {
		this.m = m;
	}

	public void setXspace(float xspace) {
		this.xspace = xspace;
	}

	/**
	 * 第一控制点坐标相对当前点为原点。第二控制点相对于当前点为-原点。
	 * 
	 * @param firstMultiplier
	 */
	public void setMultiplier(float firstMultiplier) {
		// The assert is checked only when assertions are enabled. The default of 0.5 places both
		// control points at the midpoints between samples.
		assert (firstMultiplier > 0 && firstMultiplier <= 1);
		this.firstMultiplier = firstMultiplier;
		this.secondMultiplier = 1 - firstMultiplier;
	}

	/**
	 * The array is cached and rebuilt only when size, startx or xspace changes.
	 */
	int[] getXPoints(int size, int startx) {
		// With size 4, startx 10 and xspace 1.5, the points are 10, 11, 13 and 14, each cast to
		// int. The same array is returned on later calls, so callers must not change it.
		if (xPoints == null) {
			xPoints = new int[size];
			initPointsX(xPoints, startx);
		}
		if (xPoints.length != size || xPointsStartx != startx
				|| xPointsXspace != xspace) {
			xPoints = new int[size];
			initPointsX(xPoints, startx);
		}
		return xPoints;
	}

	private void initPointsX(int[] points, int startx) {
		// Records the inputs that the cache check in getXPoints compares against.
		xPointsStartx = startx;
		xPointsXspace = xspace;
		for (int i = 0; i < points.length; i++) {
			points[i] = (int) (startx + i * xspace);
		}
	}

	// 普通画线
	public void drawECGPixelQueue(Canvas canvas, PixelQueue pixelQueue,
			int startx, int zeroLineY, Paint paint) {
		// The number of x points comes from the queue's length, so one x value exists for each
		// sample.
		drawPath(canvas, getXPoints(pixelQueue.getLength(), startx),
				pixelQueue, zeroLineY, paint);
	}

	public void drawECGPixelQueueSegment(Canvas canvas, PixelQueue pixelQueue,
			int startx, int endx, int oringx, int zeroLineY, Paint paint) {
		drawLines(canvas, pixelQueue, startx, endx, oringx, zeroLineY, paint);
	}

	/**
	 * This changes the caller's paint to stroke width 2, round joins and caps, and anti-aliasing.
	 * The path moves to sample 0 and then draws lines to every sample starting again at 0, so its
	 * first segment has zero length.
	 */
	public void drawPath(Canvas canvas, int[] pointsX, PixelQueue pixelQueue,
			int zeroLineY, Paint paint) {
		paint.setStrokeWidth(2);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setAntiAlias(true);
		Path path = new Path();
		int i = 0;
		path.moveTo(pointsX[i],
				zeroLineY - valueToPixel(pixelQueue.getValue(i)));
		for (i = 0; i < pixelQueue.getLength(); i++) {

			path.lineTo(pointsX[i], zeroLineY
					- valueToPixel(pixelQueue.getValue(i)));
		}
		canvas.drawPath(path, paint);
	}

	/**
	 * The index range is startx-origx to endx-origx, clamped to 0 and the queue length; x values
	 * outside startx..endx are then skipped. For example, origx 100, startx 150 and endx 300 cover
	 * indexes 50 to 199. The path starts at the first point that is kept.
	 */
	public void drawPath(Canvas canvas, PixelQueue pixelQueue, int startx,
			int endx, int origx, int zeroLineY, Paint paint) {
		Path path = new Path();
		int i = 0;
		i = startx - origx;
		int endi = endx - origx;
		boolean first = false;
		if (i < 0)
			i = 0;
		if (endi > pixelQueue.getLength())
			endi = pixelQueue.getLength();
		for (i = i; i < endi; i++) {
			float xf = (float) (origx + i * xspace);
			float yf = zeroLineY - valueToPixel(pixelQueue.getValue(i));
			int x = (int) xf;
			float y = yf;
			if (x > endx)
				continue;
			if (x < startx)
				continue;
			if (!first) {
				first = true;
				path.moveTo(x, y);
			}
			path.lineTo(x, zeroLineY - valueToPixel(pixelQueue.getValue(i)));
		}
		canvas.drawPath(path, paint);
	}

	/**
	 * Each kept index adds a group of four floats: a short segment from (x, value i) to (x+1,
	 * value i+1). This also changes the caller's paint to stroke width 2 with round joins and
	 * caps.
	 */
	public void drawLines(Canvas canvas, PixelQueue pixelQueue, int startx,
			int endx, int origx, int zeroLineY, Paint paint) {
		paint.setStrokeWidth(2);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		int i = 0;
		i = startx - origx;
		int endi = endx - origx;
		if (i < 0)
			i = 0;
		if (endi > pixelQueue.getLength())
			endi = pixelQueue.getLength();
		// Room for four floats is reserved for every candidate index. Skipped indexes leave the
		// tail of the array unused, and the count n passed to drawLines excludes it.
		float[] lines = new float[Math.abs(i - endi) * 4];
		int n = 0;
		for (i = i; i < endi; i++) {
			float xf = (float) (origx + i * xspace);
			int x = (int) xf;
			if (x > endx)
				continue;
			if (x < startx)
				continue;
			int off = n;
			n += 4;
			lines[off] = x;
			lines[off + 1] = zeroLineY - valueToPixel(pixelQueue.getValue(i));
			lines[off + 2] = x + 1;
			lines[off + 3] = zeroLineY
					- valueToPixel(pixelQueue.getValue(i + 1));
		}
		canvas.drawLines(lines, 0, n, paint);
	}

	public void drawECG(Canvas canvas, int[] data, Paint paint, int offx,
			int zeroLineY) {
		// x values come from the shared cache and y values from toYPoints, so data.length fixes
		// how many points are drawn.
		drawPath(canvas, getXPoints(data.length, offx),
				toYPoints(data, zeroLineY), paint);
	}

	public void drawLine(Canvas canvas, int pointXs[], float[] pointsY,
			Paint paint) {

		for (int i = 0; i < pointsY.length - 1; i++) {
			canvas.drawLine(pointXs[i], pointsY[i], pointXs[i + 1],
					pointsY[i + 1], paint);
		}
	}

	public void drawPath(Canvas canvas, int[] pointX, float[] pointsY,
			Paint paint) {
		Path path = new Path();
		int i = 0;
		// As with the other drawPath, the first lineTo repeats the start point.
		path.moveTo(pointX[i], pointsY[i]);
		for (i = 0; i < pointsY.length; i++) {
			path.lineTo(pointX[i], pointsY[i]);
		}
		canvas.drawPath(path, paint);
	}

	/**
	 * For each sample i, p1 lies between samples i and i+1 at secondMultiplier, p2 is sample i+1,
	 * and p3 lies between i+1 and i+2 at firstMultiplier. The curve therefore passes through p3
	 * and is pulled toward the real samples. With 0.5 and samples (0,0), (1,10), (2,0), the points
	 * are p1 = (0.5,5), p2 = (1,10) and p3 = (1.5,5). Near the end the indexes are held at the
	 * last sample.
	 */
	public void drawCubicPath(Canvas canvas, int[] pointX, float[] pointsY,
			Paint paint) {
		Path path = new Path();
		path.moveTo(pointX[0], pointsY[0]);
		for (int i = 0; i < pointsY.length; i++) {
			int cp1 = (i + 1);
			if (cp1 >= pointsY.length)
				cp1 = i;
			int cp2 = (i + 2);
			if (cp2 >= pointsY.length)
				cp2 = cp1;
			calc(pointX, pointsY, p1, i, cp1, secondMultiplier);
			p2.set(pointX[cp1], pointsY[cp1]);
			calc(pointX, pointsY, p3, cp1, cp2, firstMultiplier);
			path.cubicTo(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);
		}
		canvas.drawPath(path, paint);
	}

	private void calc(int[] pointsX, float[] pointsY, PointF store,
			int p1offset, int p2offset, float multiplier) {
		float p1x = pointsX[p1offset];
		float p1y = pointsY[p1offset];
		float p2x = pointsX[p2offset];
		float p2y = pointsY[p2offset];
		float firstDiffX = p2x - p1x;
		float firstDiffY = p2y - p1y;
		float firstControlPointX = p1x + (firstDiffX * multiplier);
		float firstControlPointY = p1y + (firstDiffY * multiplier);
		store.set(firstControlPointX, firstControlPointY);
	}

	/**
	 * With zeroLineY 400, a value of 50 and m 3.662, the result is 400 - 183.1 = 216.9.
	 */
	float[] toYPoints(int[] data, int zeroLineY) {
		float[] result = new float[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = zeroLineY - valueToPixel(data[i]);
		}
		return result;
	}

	// 基线值显示
	public void drawStand(Canvas canvas, Paint paint, int x, int yb,
			double standY) {
		float y = (float) (yb - standY);
		int xl = x;
		int xr = x;
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(xl - 2, y, xr + 2, yb, paint);
		canvas.drawLine(xl - 3, y, xr + 3, y, paint);
		canvas.drawLine(xl - 3, yb, xr + 3, yb, paint);
	}

	// 通道tag
	public void drawChannelTitle(Canvas canvas, Paint paint, int x, int y,
			String title, double standY, int color, float fontsize) {

		float tmpy = (float) (y - standY);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setTextSize(fontsize);
		paint.setColor(color);
		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(title, x, tmpy + fontsize, paint);
	}

	@Deprecated
	private void calc(float[] points, PointF store, int p1offset, int p2offset,
			float multiplier) {
		float p1x = points[p1offset];
		float p1y = points[p1offset + 1];
		float p2x = points[p2offset];
		float p2y = points[p2offset + 1];
		float firstDiffX = p2x - p1x;
		float firstDiffY = p2y - p1y;
		float firstControlPointX = p1x + (firstDiffX * multiplier);
		float firstControlPointY = p1y + (firstDiffY * multiplier);
		store.set(firstControlPointX, firstControlPointY);
	}

	@Deprecated
	public void drawCubicPath(Canvas canvas, float[] points, Paint paint) {
		Path path = new Path();
		path.moveTo(points[0], points[1]);
		for (int i = 0; i < points.length; i += 2) {
			int cp1 = (i + 2);
			if (cp1 >= points.length)
				cp1 = i;
			int cp2 = (i + 4);
			if (cp2 >= points.length)
				cp2 = cp1;
			calc(points, p1, i, cp1, secondMultiplier);
			p2.set(points[cp1], points[cp1 + 1]);
			calc(points, p3, cp1, cp2, firstMultiplier);
			path.cubicTo(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);
		}
		canvas.drawPath(path, paint);
	}

}
