/*
 * Renders an HRV report into a four-page A4 PDF in exactly the same way as the long-term renderer,
 * and takes the same HrvLongTermReportV2 input. The page is set to 72 dots per inch with zero
 * margins, and its size is given to the print framework in thousandths of an inch. Summary, two
 * trend pages and the PSD page are numbered in that order and drawn on white pages. The document
 * is written to the stream and closed whether or not drawing succeeds.
 */
package com.calnenex.hrv;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;

import com.calnenex.hrv.chart.Page1Summary;
import com.calnenex.hrv.chart.Page2PsdChart;
import com.calnenex.hrv.chart.Page3TrendChart;
import com.calnenex.hrv.chart.Page4TrendChart;
import com.calnenex.hrv.chart.PageContainer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class HrvShortReportPdfRender {

    /**
     * 72dpi像素密度计算公式：72（像素）/ 1（英寸）/ 25.4（毫米）= 2.83465（像素/毫米）
     */
    public static final float MM_PER_INCH = 25.4f;
    /**
     * Points per inch in PDF space; used with MM_PER_INCH for every unit conversion here.
     */
    public static final int PDF_DPI = 72;

    public int horizontalDpi = PDF_DPI;
    public int verticalDpi = PDF_DPI;
    /**
     * Set in toPdf to roughly 2.835 dots per millimetre and shared by all four page containers; it
     * stays 0 until then.
     */
    public float dpmm = 0;
    /**
     * A4 ISO 216格式
     */
    public int widthMm = 210;
    public int heightMm = 297;
    public float marginLeftMinMm = 5;
    public float marginRightMinMm = 5;
    public float marginTopMinMm = 5;
    public float marginBottomMinMm = 5;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public PrintAttributes buildPrintAttributes() {

        PrintAttributes.Builder builder = new PrintAttributes.Builder();

        PrintAttributes.MediaSize mediaSize;

        // Thousandths of an inch, truncated to int: 210 by 297 mm becomes 8267 by 11692.
        mediaSize = new PrintAttributes.MediaSize("size:" + widthMm + "*" + heightMm + "mm", "label", (int) mm2MilsInch(widthMm), (int) mm2MilsInch(heightMm));

        builder.setColorMode(PrintAttributes.COLOR_MODE_COLOR);
        builder.setResolution(new PrintAttributes.Resolution("PDF", "PDF", horizontalDpi, verticalDpi));
        // No enforced margins, so the containers own the whole page area.
        builder.setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0));
        builder.setMediaSize(mediaSize);
        return builder.build();

    }

    /**
     * @param report      数据
     * @param output
     * @param context
     * @throws IOException
     */
    public void toPdf(HrvLongTermReportV2 report, OutputStream output, Context context) throws IOException {

        PrintAttributes printAttrs = buildPrintAttributes();

        PrintedPdfDocument document = new PrintedPdfDocument(context, printAttrs);
        //1 毫米对应的 dot 像素数
        dpmm = mm2dot(1);

        // pageNow counts from 1 for the containers; the value minus one is the zero-based index
        // for startPage.
        int pageCount = 0, pageNow = 0;

        ArrayList<PageContainer> pageContainerList = new ArrayList<>();

        Page1Summary pageSummary = new Page1Summary("mhealth365 HRV 分析", "ver 2018.03", widthMm, heightMm, dpmm);
        pageSummary.setReport(report);
        pageContainerList.add(pageSummary);

        Page3TrendChart page3TrendChart = new Page3TrendChart("mhealth365 HRV 分析", "ver 2018.03", widthMm, heightMm, dpmm);
        page3TrendChart.setReport(report);
        pageContainerList.add(page3TrendChart);

        Page4TrendChart page4TrendChart = new Page4TrendChart("mhealth365 HRV 分析", "ver 2018.03", widthMm, heightMm, dpmm);
        page4TrendChart.setReport(report);
        pageContainerList.add(page4TrendChart);

        Page2PsdChart page2PsdChart = new Page2PsdChart("mhealth365 HRV 分析", "ver 2018.03", widthMm, heightMm, dpmm);
        page2PsdChart.setReport(report);
        pageContainerList.add(page2PsdChart);

        // Four pages, so every container is told it is one of 4.
        pageCount = pageContainerList.size();
        try {
            for (PageContainer pageContainer : pageContainerList) {
                pageNow++;
                pageContainer.setPageNum(pageNow, pageCount);
                pageRender(document, pageNow - 1, pageContainer);
            }

            // Output happens once, after all pages have been finished.
            document.writeTo(output);
        } finally {
            // Runs even when a page or the write throws, so the document is always released.
            document.close();
        }


    }


    private void pageRender(PrintedPdfDocument document, int pageNum, PageContainer pageContainer) {
        PdfDocument.Page page1 = document.startPage(pageNum);
        try {
            Canvas canvas = page1.getCanvas();
            // Background is painted before the container draws its content.
            canvas.drawColor(Color.WHITE);
            pageContainer.render(canvas);
        } finally {
            // An unfinished page makes close() throw instead of releasing the document.
            document.finishPage(page1);
        }
    }


    /**
     * 1 mm gives 72 / 25.4, about 2.835 dots.
     */
    public static float mm2dot(float mm) {
        float x = mm / MM_PER_INCH * PDF_DPI;
        return x;
    }

    private float mm2inch(float mm) {
        float x = mm / MM_PER_INCH;
        return x;
    }

    private float mm2MilsInch(float mm) {
        return (mm / MM_PER_INCH) * 1000;
    }

    /**
     * 72 dots convert back to 25.4 mm.
     */
    public static float dot2mm(float dot) {
        float x = dot / PDF_DPI * MM_PER_INCH;
        return x;
    }

    private float inch2mm(float inch) {
        return inch * MM_PER_INCH;
    }
}
