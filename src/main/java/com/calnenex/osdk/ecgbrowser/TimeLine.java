/*
 * Draws a time axis along the bottom of a rectangle: a horizontal band, ticks at multiples of
 * secondWidth shifted by a scroll offset, and an integer label under each drawn tick. Sizes and
 * colors are plain properties to set before drawing. Each draw overwrites the paints' color, text
 * size, style and alignment, so only other settings survive setStringPaint or setLinePaint.
 */
package com.calnenex.osdk.ecgbrowser;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class TimeLine {



	private float fontSize = 0;// font size
	private int stringColor = 0;// string color
	private int lineColor = 0;// line color
	private float lineHigh = 0;
	private float lineBottom = 0;
	private float secondWidth = 0;
	private float shortLineHigh = 0;
	
	public float getFontSize() {
		return fontSize;
	}

	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
	}

	public int getStringColor() {
		return stringColor;
	}

	public void setStringColor(int stringColor) {
		this.stringColor = stringColor;
	}

	public int getLineColor() {
		return lineColor;
	}

	public void setLineColor(int lineColor) {
		this.lineColor = lineColor;
	}

	public float getLineHigh() {
		return lineHigh;
	}

	public void setLineHigh(float lineHigh) {
		this.lineHigh = lineHigh;
	}

	public float getLineBottom() {
		return lineBottom;
	}

	public void setLineBottom(float lineBottom) {
		this.lineBottom = lineBottom;
	}

	public float getSecondWidth() {
		return secondWidth;
	}

	public void setSecondWidth(float secondWidth) {
		this.secondWidth = secondWidth;
	}

	public float getShortLineHigh() {
		return shortLineHigh;
	}

	public void setShortLineHigh(float shortLineHigh) {
		this.shortLineHigh = shortLineHigh;
	}

	public Paint getStringPaint() {
		return stringPaint;
	}

	public void setStringPaint(Paint stringPaint) {
		this.stringPaint = stringPaint;
	}

	public Paint getLinePaint() {
		return linePaint;
	}

	public void setLinePaint(Paint linePaint) {
		this.linePaint = linePaint;
	}

	private Paint stringPaint = new Paint();
	private Paint linePaint = new Paint();

	public void drawTimeString(Canvas canvas, Rect rect, float startOffset) {

		// draw out bottom string
		stringPaint.setColor(stringColor);
		stringPaint.setTextSize(fontSize);
		stringPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		stringPaint.setTextAlign(Paint.Align.CENTER);

		int offset = 20;
		// Ticks are spaced at least a three-digit label plus 20 px apart. Example: if "000"
		// measures 40 px and secondWidth is 25, step is ceil(60 / 25) = 3, so every third tick and
		// label is drawn.
		float width = stringPaint.measureText("000") + offset;

		// skip row step
		int step = (int) Math.ceil(width / (float) secondWidth);

		// drawBottomLine
		linePaint.setColor(lineColor);
		linePaint.setStyle(Paint.Style.FILL);
		// Band 2 * lineHigh thick, centered lineBottom above the rect's bottom edge.
		canvas.drawRect(rect.left, rect.bottom - lineBottom - lineHigh,
				rect.right, rect.bottom - lineBottom + lineHigh, linePaint);

		// draw row
		int startRow = 0;
		int endRow = 0;
		// One extra row on each side covers ticks that are only partly visible. Example: offset
		// -130, secondWidth 50 and width 300 give rows 1 to 9, and row 1 sits at x = left - 80,
		// past the left edge.
		startRow = (int) (-(startOffset) / (float) secondWidth);
		startRow--;
		endRow = (int) Math.round((-startOffset + (float) rect.width())
				/ (float) secondWidth);
		endRow++;
		for (int row = startRow; row < endRow; row += step) {

			// short line and label
			float x = row * (float) secondWidth + startOffset + rect.left;
			float lineSpace = shortLineHigh;
			float bottom = rect.bottom - lineBottom + lineSpace;
			float top = rect.bottom - lineBottom - lineSpace;
			// A 2 px wide tick, 2 * shortLineHigh tall, across the band; its label baseline sits
			// on the rect's bottom edge.
			canvas.drawRect(x - 1, top, x + 1, bottom, linePaint);

			canvas.drawText(getTimeLongString(row), x, rect.bottom,
					stringPaint);

		}

		rect.centerX();
	}

	private String getTimeLongString(long time) {
		// The label is the row index as a plain integer, negative for rows left of offset zero.
		return time + "";

	}
}
