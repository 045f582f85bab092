/*
 * Lays out a page showing the report's resultList in a PowerValueTimeChart under a centred title
 * and rule. The constructor fixes the chart's rectangle, setReport hands over the data, and render
 * draws the inherited page, then the title, then the chart.
 */
package com.calnenex.hrv.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.calnenex.hrv.HrvLongTermReportV2;

public class Page2PsdChart extends PageContainer {
    private HrvLongTermReportV2 mReport;
    private PowerValueTimeChart mChart = new PowerValueTimeChart();

    public Page2PsdChart(String username, String date, int width, int height, float dpmm) {
        super(username, date, width, height, dpmm);
        mChart.setDpmm(this.dpmm);

        // Pixel rectangle with 10 mm side margins, 25 mm from the top and 32 mm from the bottom;
        // page width and height are read as millimetres.
        float left = 10 * this.dpmm;
        float top = 25 * this.dpmm;
        float right = (this.width - 10) * this.dpmm;
        float bottom = (this.height - 32) * this.dpmm;
        mChart.setRect(new Rect((int)left, (int)top, (int)right, (int)bottom));
    }

    @Override
    public void render(Canvas canvas) {
        super.render(canvas);
        drawTitle(canvas);
        mChart.render(canvas);
    }

    public void setReport(HrvLongTermReportV2 report) {
        // A null report throws here when resultList is read.
        mReport = report;
        mChart.setData(this.mReport.resultList);
    }

    private void drawTitle(Canvas canvas) {
        drawText(canvas, "功率谱密度图", width / 2.0f, 20, 5, 0xFF000000, Paint.Align.CENTER);

        drawScaledLine(canvas, 0xFF000000, 1, 5, 22, width - 5, 22);

    }
}
