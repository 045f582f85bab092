/*
 * Base page for the report. It holds the page size in millimetres, a pixels-per-millimetre factor,
 * header and footer text, page numbering and an ordered list of child charts. render draws the
 * frame, header, footer and "page x of y" text, then each child in the order addChart received it,
 * then an optional dot-and-line grid over everything. Subclasses place content in millimetres
 * through drawText and drawScaledLine, which convert to pixels with dpmm.
 */
package com.calnenex.hrv.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PageContainer implements RenderAbleChart {

	/**
	 * width and height are in millimetres; multiplying by dpmm gives pixels.
	 */
	protected int width;
	protected int height;
	protected float dpmm;
	protected String headerText;
	protected String footerText;
	/**
	 * Both stay 0 until setPageNum is called, and the footer prints them as they are.
	 */
	protected int pageNum;
	protected int pageCount;

	protected DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
	protected DecimalFormat threeDecimalFormat = new DecimalFormat("0.000");

	protected ArrayList<RenderAbleChart> charts = new ArrayList<RenderAbleChart>();

	/**
	 * Defaults to true, so the grid appears only after setHideGrid(false).
	 */
	protected boolean hideGrid = true;// 画面格子是否隐藏

	//是否隐藏画面格子
	public void setHideGrid(boolean hideGrid) {
		this.hideGrid = hideGrid;
	}
	
	public void setPageNum(int pageNum, int pageCount) {
		this.pageNum = pageNum;
		this.pageCount = pageCount;
	}

	public PageContainer(String headText, String footText, int width, int height, float dpMM) {
		this.width = width;
		this.height = height;
		this.dpmm = dpMM;
		this.headerText = headText;
		this.footerText = footText;
	}
	
	/*
	 * 添加图形
	 */
	public void addChart(RenderAbleChart chart) {
		charts.add(chart);
	}

	@Override
	public void render(Canvas canvas) {
		drawPage(canvas);
		for (RenderAbleChart chart : charts) {
			chart.render(canvas);
		}
		if (!hideGrid) {
		    // The mask keeps red's RGB and sets alpha to 0x88, which makes the grid
		    // semi-transparent. It covers the whole page and is drawn last, above the charts.
		    drawCheckBackGrid(canvas, Color.RED & 0x88FFFFFF, 0.1f, 0, 0, width * dpmm, height * dpmm);
		}
	}

	private void drawPage(Canvas canvas) {
		// The frame runs from (5 mm, 10 mm) to (width−5 mm, height−10 mm). Header and footer use 3
		// mm text: the header baseline is 3 mm above the frame top (7 mm), and the footer and page
		// info share a baseline 3 mm below the frame bottom; on a 297 mm page that is 290 mm.
		float height = this.height * dpmm;
		float width = this.width * dpmm;
		float start = 5 * dpmm;
		float check_y1 = 10 * dpmm;
		float check_x1 = 10 * dpmm;

		Paint f_paint = new Paint();
		f_paint.setColor(Color.BLACK);
		f_paint.setTextAlign(Align.CENTER);
		float text_size1 = 3 * dpmm;
		f_paint.setTextSize(text_size1);
		float text_x1 = width / 2;
		if (headerText != null) {
			canvas.drawText(headerText, text_x1, check_y1 - text_size1, f_paint);
		}
		if (footerText != null) {
			canvas.drawText(footerText, text_x1, height - check_x1 + text_size1, f_paint);
		}

		Paint s_paint = new Paint();
		s_paint.setColor(Color.BLACK);
		s_paint.setTextAlign(Align.RIGHT);
		s_paint.setTextSize(text_size1);

		String page_info = "第" + pageNum + "页/共" + pageCount + "页";
		float text_x2 = width - start;
		float text_y2 = height - check_x1 + text_size1;

		canvas.drawText(page_info, text_x2, text_y2, s_paint);

		float checkline_x1 = start;
		float checkline_y1 = check_y1;
		float checkline_x2 = width - start;
		float checkline_y2 = height - check_x1;
		drawRect(canvas, Color.BLACK, 1.0f, checkline_x1, checkline_y1, checkline_x2, checkline_y2);
	}
	
	/*
	 * 缩放文字大小，判断起点位置，画文字
	 */
	protected void drawText(Canvas canvas, String text, float x, float y, float size, int color, Align style) {
		// x, y and size are in millimetres and are all multiplied by dpmm here.
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setTextAlign(style);
		paint.setTextSize(size * dpmm);
		canvas.drawText(text, x * dpmm, y * dpmm, paint);
	}
	
	/*
	 * 画矩形边框
	 */
	private void drawRect(Canvas canvas, int color, float lineWidth, float a1, float b1, float a2, float b2) {
		// Takes pixel coordinates but a line width in millimetres. The top and bottom lines are
		// extended by half the stroke width at each end, so they cover the outer half of the side
		// lines' stroke and the corners close squarely.
		Paint pen = new Paint();
		pen.setColor(color);
		pen.setStrokeWidth(lineWidth * dpmm);
		pen.setStyle(Paint.Style.STROKE);// 是否为实心
		float tempWidth = pen.getStrokeWidth();
		canvas.drawLine(a1, b1, a1, b2, pen);// 左
		canvas.drawLine(a2, b1, a2, b2, pen);// 右
		canvas.drawLine(a1 - tempWidth / 2, b1, a2 + tempWidth / 2, b1, pen);// 上
		canvas.drawLine(a1 - tempWidth / 2, b2, a2 + tempWidth / 2, b2, pen);// 下
	}
	
	protected void drawScaledLine(Canvas canvas,int color, float lineWidth, float x1,float y1, float x2,float y2) {
		// Converts millimetre endpoints to pixels; drawLine below takes pixels but still treats
		// lineWidth as millimetres.
		drawLine(canvas, color, lineWidth, x1 * dpmm, y1 * dpmm, x2 * dpmm,y2 * dpmm);
	}

	private void drawLine(Canvas canvas,int color, float lineWidth, float x1, float y1, float x2, float y2) {
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStrokeWidth(lineWidth * dpmm);
		paint.setStyle(Paint.Style.STROKE);// 是否为实心
		canvas.drawLine(x1, y1, x2, y2, paint);
	}
	

	/*
	 * 画方格
	 */
	private void drawCheckBackGrid(Canvas canvas, int color, float lineWidth, float x1, float y1, float x2, float y2) {
		drawGrid(canvas, (int) x1, (int) x2, (int) y1, (int) y2, dpmm, color, color);
	}

	/**
	 * gap is one millimetre in pixels: a dot goes at every gap in both directions, and a line goes
	 * every fifth gap. For a 100 mm span with dpmm 8 (800 px) there are 101 dot rows and 20 lines,
	 * the last at exactly 800 px, which the y > stopY check still allows.
	 */
	private static void drawGrid(Canvas canvas2, int startX, int stopX, int startY, int stopY, float gap, int color,
			int pointColor) {
		Canvas canvas = canvas2;
		if (canvas == null) {
			return;
		}
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL_AND_STROKE);// 是否为实心
		paint.setStrokeWidth(0);

		int gridencowidth = (int) ((stopY - startY) / gap) + 1;
		int gridcolumwidth = (int) ((stopX - startX) / gap) + 1;
		paint.setColor(pointColor);
		paint.setStrokeWidth(1);
		for (int i = 0; i < gridencowidth; i++) {
			float startY2 = startY;
			float y = startY2 + i * gap;
			if ((y < startY) || (y > stopY)) {
				continue;
			}
			for (int j = 0; j < gridcolumwidth; j++) {
				canvas2.drawPoint(startX + j * gap, y, paint);
			}
		}
		paint.setColor(color);
		paint.setStrokeWidth(1);
		for (int i = 1; i <= gridencowidth / 5; i++) {
			float startY2 = startY;
			float y = startY2 + 5 * i * gap;
			if ((y < startY) || (y > stopY)) {
				continue;
			}
			canvas2.drawLine(startX, y, stopX, y, paint);
		}
		for (int i = 1; i <= gridcolumwidth / 5; i++) {
			canvas2.drawLine(startX + 5 * i * gap, startY, startX + 5 * i * gap, stopY, paint);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0);
	}

}
