/*
 * Draws a grid of thin lines spaced mmpx by mmpy pixels, with heavier lines every fifth cell.
 * drawGrid draws onto a caller's canvas, and buildBitmap draws onto a new RGB_565 bitmap that it
 * fills with the background first and covers over its full height. drawGrid changes the paint's
 * style, colour and stroke width, and leaves it at FILL with width 0.
 */
package com.valbedor.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 心电图的网格（方格）工厂类，用于生成指定设备的中国式心电图网格
 * 
 */
public class EcgGridFactory {
	/**
	 * 绘制・网格图形
	 * 
	 * @param canvas
	 *            画布
	 * @param width
	 *            网格宽度
	 * @param height
	 *            网格高度
	 * @param starty
	 *            画布上，网格绘制开始位置Y轴
	 * @param endy
	 *            画布上，网格绘制结束位置Y轴
	 * @param mmpx
	 *            X方向毫米和pix的比
	 * @param mmpy
	 *            Y方向毫米和pix的比
	 * @param paint
	 *            画笔
	 * @param small
	 *            小格颜色
	 * @param big
	 *            大格颜色
	 */
	public static void drawGrid(Canvas canvas, int width, int height, int starty, int endy, float mmpx,
			float mmpy, Paint paint, int small, int big) {
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(0);
		int countLine;
		int countRow;
		// 一毫米画一个格子
		int bigcell = 5; // 五毫米是个大格
		// Only whole cells are counted: height 100 with mmpy 6.0 gives 16 horizontal lines, at
		// starty+6 through starty+96.
		countLine = (int) (height / mmpy);
		countRow = (int) (width / mmpx);
		paint.setColor(0xFFF9D3CA);

		paint.setColor(small);
		paint.setStrokeWidth(0);
		// 绘制横向
		for (int i = 1; i <= countLine; i++) {
			float y = starty + i * mmpy;
			// Lines are offset from starty but counted from height, so any that land beyond endy
			// are skipped. Vertical lines need no such check, because countRow*mmpx never exceeds
			// width.
			if (y < starty || y > endy)
				continue;
			canvas.drawLine(0, y, width, y, paint);
		}

		for (int i = 1; i <= countRow; i++) {
			float x = i * mmpx;

			canvas.drawLine(x, starty, x, endy, paint);

		}
		//大格
		paint.setColor(0xFFF7A8AB);
		paint.setColor(big);
		paint.setStrokeWidth(2);
		// Integer division keeps only complete big cells: 16 small lines give 3 heavy lines, at
		// cells 5, 10 and 15.
		for (int i = 1; i <= countLine / bigcell; i++) {
			float y = starty + i * bigcell * mmpy;
			if (y < starty || y > endy)
				continue;
			canvas.drawLine(0, y, width, y, paint);
		}
		for (int i = 1; i <= countRow / bigcell; i++) {
			float x = i * bigcell * mmpx;
			canvas.drawLine(x, starty, x, endy, paint);
		}

		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0);

	}
	/**绘制网格*/
	public static Bitmap buildBitmap(int width, int height, float mmpx, float mmpy,int background,int sColor,int bColor) {
		// Returns null for a non-positive size or when the allocation throws OutOfMemoryError, so
		// callers must handle null.
		if (width <= 0 || height <= 0){
			return null;
		}
		Bitmap gridBmp=null;
		try{
			gridBmp =Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		} catch (OutOfMemoryError e) { 
			return null; 
		}
		Canvas mCanvas=new Canvas(gridBmp);
		mCanvas.drawColor(background);
		Paint paint=new Paint();
		paint.setColor(0xFF808080);
		int starty = 0;
		drawGrid(mCanvas, width, height, starty, height,
		        mmpx, mmpy, paint,sColor,bColor);
 
		return gridBmp;
	}

}
