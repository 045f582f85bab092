/*
 * Lays out a portrait page background in millimetres from the stored print attributes. Landscape
 * paper is stored with width and height swapped. getBigRect takes the area inside the minimum
 * margins, less a footer band at the bottom. getSmallRect cuts the header band off its top for the
 * ECG grid. build fills the small rectangle and outlines the big one. Example: 210×297 with 10 mm
 * margins gives big (10, 10, 200, 279) and small (10, 18, 200, 279).
 */
package com.calnenex.report.page;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Build;
import android.print.PrintAttributes;

import com.calnenex.print.ReportPrintAttributes;
import com.valbedor.paper.Content;
import com.valbedor.paper.ElementFactory;

/**
 * 纵向页面背景（单位 mm）：
 * 大矩形 = 页边距内除去页脚的区域，顶部为标头（走速、增益）；
 * 小矩形 = 大矩形除去标头，为心电网格区域。
 */
public class A4BackgroundLayoutVertical {

	/**
	 * 标头高度，PdfReport 把走速增益写在小矩形上方 2mm
	 */
	private static final float HEADER_MM = 8f;
	/**
	 * 页脚高度，PdfReport 把页码写在大矩形下方 6mm
	 */
	private static final float FOOTER_MM = 8f;

	private ReportPrintAttributes reportPrintAttributes = new ReportPrintAttributes();

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void setPrintAttributes(PrintAttributes attributes) {
		// Goes through setReportPrintAttributes so that landscape platform attributes get the same
		// width/height swap.
		ReportPrintAttributes r = new ReportPrintAttributes();
		r.setPrintAttributes(attributes);
		setReportPrintAttributes(r);
	}

	/**
	 * 横向的纸张按纵向使用（交换宽高）
	 */
	public void setReportPrintAttributes(ReportPrintAttributes reportPrintAttributes) {
		// The swap changes the passed object itself, so a caller holding it also sees the swapped
		// sizes.
		if (!reportPrintAttributes.iPortrait()) {
			int w = reportPrintAttributes.widthMm;
			reportPrintAttributes.widthMm = reportPrintAttributes.heightMm;
			reportPrintAttributes.heightMm = w;
		}
		this.reportPrintAttributes = reportPrintAttributes;
	}

	public ReportPrintAttributes getReportPrintAttributes() {
		return reportPrintAttributes;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public PrintAttributes buildPrintAttributes() {
		return reportPrintAttributes.buildPrintAttributes();
	}

	public RectF getBigRect() {
		ReportPrintAttributes r = reportPrintAttributes;
		// Right and bottom are edges, not sizes: width minus the right margin, and height minus
		// the bottom margin and FOOTER_MM.
		return new RectF(r.marginLeftMinMm, r.marginTopMinMm, r.widthMm - r.marginRightMinMm, r.heightMm - r.marginBottomMinMm - FOOTER_MM);
	}

	public RectF getSmallRect() {
		RectF rect = getBigRect();
		// getBigRect returns a new RectF on each call, so moving its top here changes no other
		// rectangle.
		rect.top += HEADER_MM;
		return rect;
	}

	/**
	 * 背景内容：大矩形边框和小矩形内的心电网格
	 */
	public Content build() {
		Content content = new Content() {};
		RectF big = getBigRect();
		// The grid fill is added before the four border lines that follow.
		content.add(ElementFactory.makeFillBackgroundElement(getSmallRect()));
		// The four lines are the top, bottom, left and right edges of the big rectangle, all with
		// the same width and colour arguments.
		content.add(ElementFactory.makeLineElement(1, 0, Color.BLACK, big.left, big.top, big.right, big.top));
		content.add(ElementFactory.makeLineElement(1, 0, Color.BLACK, big.left, big.bottom, big.right, big.bottom));
		content.add(ElementFactory.makeLineElement(1, 0, Color.BLACK, big.left, big.top, big.left, big.bottom));
		content.add(ElementFactory.makeLineElement(1, 0, Color.BLACK, big.right, big.top, big.right, big.bottom));
		return content;
	}
}
