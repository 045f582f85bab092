/*
 * Builds the first report page from child charts: a 2x2 grid of two histograms and two scatter
 * plots from the report's RR and NN interval lists, a boxed table of summary values, an outlined
 * customer area and a centred title. setReport does all the work. It derives the series through
 * RrCalculate, places each chart in an 80 mm square, and then adds the table, boxes and title
 * through addChart. render only defers to the inherited page rendering. BoxChart and TextChart
 * take millimetres, whereas the histogram and scatter rectangles are converted to pixels with dpmm
 * first.
 */
package com.calnenex.hrv.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.calnenex.hrv.HrvLongTermReportV2;
import com.calnenex.hrv.HrvSummary;
import com.calnenex.hrv.RrCalculate;
import com.calnenex.hrv.RrData;

import java.util.ArrayList;

public class Page1Summary extends PageContainer {
    private HrvLongTermReportV2 mReport;

    public Page1Summary(String username, String date, int width, int height, float dpmm) {
        super(username, date, width, height, dpmm);
        hideGrid = true;
    }


    /**
     * The page has content only after setReport has added the child charts.
     */
    @Override
    public void render(Canvas canvas) {
        super.render(canvas);
    }

    /**
     * Adds only an outline from 22 to 40 mm down, 8 mm in from each side; here width is used as
     * millimetres.
     */
    private void setCustomerInfo() {
        BoxChart box = new BoxChart();
        box.setDpmm(dpmm);
        box.setBox(0xFF000000, 0.5f, 8, 22, width - 8, 40);
        addChart(box);
    }

    /**
     * Does nothing without a report or summary; otherwise it outlines 42 to 70 mm down and fills
     * four columns of label/value pairs.
     */
    private void setSummaryTable() {
        if (mReport == null) {
            return;
        }
        HrvSummary sum = mReport.summary;
        if (sum == null) {
            return;
        }

        BoxChart box = new BoxChart();
        box.setDpmm(dpmm);
        box.setBox(0xFF000000, 0.5f, 8, 42, width - 8, 70);
        addChart(box);

        // Rows are 5 mm apart from 50 mm, so the fourth row sits at 65 mm, inside the box that
        // ends at 70 mm.
        float lineSpace = 5;
        float top = 50;


        // Columns start at 10, 60, 110 and 160 mm, each with a right bound 40 mm further on, and
        // top resets to 50 mm for each column.
        addStringTable(10, 50, top, "心搏总数：", sum.totalHeartBeat + " 次", 3, 0xFF000000);
        top += lineSpace;
        addStringTable(10, 50, top, "平均心率：", sum.avgHeartRate + " bpm", 3, 0xFF000000);
        top += lineSpace;
        addStringTable(10, 50, top, "最高心率：", sum.maxHeartRate + " bpm ", 3, 0xFF000000);
        top += lineSpace;
        addStringTable(10, 50, top, "最低心率：", sum.minHeartRate + " bpm ", 3, 0xFF000000);

        top = 50;
        addStringTable(60, 100, top, "SDANN：", twoDecimalFormat.format(sum.SDANN) + " ms", 3, 0xFF000000);
        top += lineSpace;
        addStringTable(60, 100, top, "SDNNindex：", twoDecimalFormat.format(sum.SDNNindex) + " ms", 3, 0xFF000000);
        top += lineSpace;
        addStringTable(60, 100, top, "平均NN间期：", twoDecimalFormat.format(sum.result.mean) + " ms", 3, 0xFF000000);


        top = 50;
        addStringTable(110, 150, top, "rMSSD：", twoDecimalFormat.format(sum.result.rmssd) + " ms", 3, 0xFF000000);
        top += lineSpace;
        addStringTable(110, 150, top, "SDNN：", twoDecimalFormat.format(sum.result.sdnn) + " ms", 3, 0xFF000000);
        top += lineSpace;
        addStringTable(110, 150, top, "SDSD：", twoDecimalFormat.format(sum.result.sdsd) + " ms", 3, 0xFF000000);
        top += lineSpace;
        addStringTable(110, 150, top, "PNN50：", twoDecimalFormat.format(sum.result.pnn50) + " %", 3, 0xFF000000);


        top = 50;
        addStringTable(160, 200, top, "VLF：", twoDecimalFormat.format(sum.result.vlf) + " ms*ms/hz", 3, 0xFF000000);
        top += lineSpace;
        addStringTable(160, 200, top, "LF：", twoDecimalFormat.format(sum.result.lf) + " ms*ms/hz", 3, 0xFF000000);
        top += lineSpace;
        addStringTable(160, 200, top, "HF：", twoDecimalFormat.format(sum.result.hf) + " ms*ms/hz", 3, 0xFF000000);

    }

    /**
     * Each header/value pair gets its own TextChart, with sizes in millimetres scaled by dpmm.
     */
    private void addStringTable(float left, float right, float top, String header, String value, float textSizeMm, int color) {
        TextChart text = new TextChart();
        text.setDpmm(dpmm);
        text.setText(header, value, color, textSizeMm, left, right, top);
        addChart(text);
    }

    private void addTitle() {
        TextChart title = new TextChart();
        title.setDpmm(dpmm);
        // Centred at half the page width, 20 mm down, with 5 mm text.
        title.setText("HRV 分析报告", 0xFF000000, 5, width/ 2.0f, 20, Paint.Align.CENTER);
        addChart(title);
    }

    /**
     * mReport is dereferenced at once, so a null report throws before any chart is added; the RR
     * timeline and the NN list each pass through copyRrDataList, rrDataFilter, rrdata and then
     * rrdiff.
     */
    public void setReport(HrvLongTermReportV2 report) {
        mReport = report;

        ArrayList<RrData> rrTimeList = mReport.getRrTimelist();
        ArrayList<Double> rrValueList = RrCalculate.rrDataFilter(mReport.copyRrDataList(rrTimeList));
        ArrayList<RrData> rrScatterList = RrCalculate.rrdata(rrValueList);
        ArrayList<RrData> rrDiffList = RrCalculate.rrdiff(rrScatterList);
        ArrayList<RrData> nnDataList = mReport.getNNlist();
        ArrayList<Double> nnValueList = RrCalculate.rrDataFilter(mReport.copyRrDataList(nnDataList));
        ArrayList<RrData> nnScatterList = RrCalculate.rrdata(nnValueList);
        ArrayList<RrData> nnDiffList = RrCalculate.rrdiff(nnScatterList);

        float left;
        float top;
        float right;
        float bottom;
        // Chart rectangles are in pixels, as millimetres times dpmm truncated to int; the four 80
        // mm squares sit at x 20 or 115 mm and y 75 or 170 mm.
        left = 20 * dpmm;
        top = 75 * dpmm;
        right = left + 80 * dpmm;
        bottom = top + 80 * dpmm;
        // This histogram takes the NN series from rrdata, while the scatter plot below it takes
        // the RR series.
        HistogramChart rrHistogram = createRrHistogramChartChart(nnScatterList);
        rrHistogram.setRect(new Rect((int)left, (int)top, (int)right, (int)bottom));
        rrHistogram.setDpmm(dpmm);
        addChart(rrHistogram);

        left = 115 * dpmm;
        top = 75 * dpmm;
        right = left + 80 * dpmm;
        bottom = top + 80 * dpmm;
        // This histogram takes the NN differences, while the scatter plot below it takes the RR
        // differences.
        HistogramChart nnHistogram = createRrDiffHistogramChartChart(nnDiffList);
        nnHistogram.setRect(new Rect((int)left, (int)top, (int)right, (int)bottom));
        nnHistogram.setDpmm(dpmm);
        addChart(nnHistogram);

        left = 20 * dpmm;
        top = 170 * dpmm;
        right = left + 80 * dpmm;
        bottom = top + 80 * dpmm;
        ScatterChart rrScatter = createRrScatterChart(rrScatterList);
        rrScatter.setRect(new Rect((int)left, (int)top, (int)right, (int)bottom));
        rrScatter.setDpmm(dpmm);
        addChart(rrScatter);

        left = 115 * dpmm;
        top = 170 * dpmm;
        right = left + 80 * dpmm;
        bottom = top + 80 * dpmm;
        ScatterChart nnScatter = createRrDiffScatterChart(rrDiffList);
        nnScatter.setRect(new Rect((int)left, (int)top, (int)right, (int)bottom));
        nnScatter.setDpmm(dpmm);
        addChart(nnScatter);
        setSummaryTable();
        setCustomerInfo();
        addTitle();
    }

    /**
     * 创建和设置NN间期直方图
     */
    private HistogramChart createRrHistogramChartChart(ArrayList<RrData> rrDatas) {
        HistogramChart rrHistogramChart = new HistogramChart();
        // Values are truncated to int for the histogram; max and min feed only the log, and
        // because min starts at 0 it logs 0 unless a value is negative.
        int dataSize = rrDatas.size();
        int[] rrDataSrc = new int[dataSize];
        Log.e("Page1Summary","---rrHistogramChart---size:" + dataSize);

        double max = 0;
        double min = 0;
        for (int i = 0; i < rrDataSrc.length; i++) {
            rrDataSrc[i] = (int)(rrDatas.get(i).value);
            if (max < rrDataSrc[i]) {
                    max = rrDataSrc[i];
            }
            if(min > rrDataSrc[i]) {
                min = rrDataSrc[i];
            }
        }
        Log.e("Page1Summary", "---rrHistogramChart---max:" + max + ",min:" + min);

        // The range 200 to 2200 with step 400 gives 5 grid divisions; samples outside it are
        // dropped, and an empty list makes setUint throw.
        rrHistogramChart.setUint(" ", 2200, 200, 400,rrDataSrc);
        rrHistogramChart.setTitle("NN间期直方图");
        return rrHistogramChart;
    }

    private HistogramChart createRrDiffHistogramChartChart(ArrayList<RrData> rrDatas) {
        HistogramChart rrDiffHistogramChart = new HistogramChart();
        int dataSize = rrDatas.size();
        int[] rrDataSrc = new int[dataSize];

        Log.e("Page1Summary","---rrDiffHistogramChart---size:" + dataSize);

        double max = 0;
        double min = 0;
        for (int i = 0; i < rrDataSrc.length; i++) {
            rrDataSrc[i] = (int)(rrDatas.get(i).value);
            if (max < rrDataSrc[i]) {
                max = rrDataSrc[i];
            }
            if(min > rrDataSrc[i]) {
                min = rrDataSrc[i];
            }
        }
        Log.e("Page1Summary", "---rrDiffHistogramChart---max:" + max + ",min:" + min);

        // The range -1000 to 1000 with step 400 also gives 5 divisions, labelled -1000, -600,
        // -200, 200, 600 and 1000.
        rrDiffHistogramChart.setUint(" ", 1000, -1000, 400,rrDataSrc);
        rrDiffHistogramChart.setTitle("NN间期差值直方图");
        return rrDiffHistogramChart;
    }

    private ScatterChart createRrDiffScatterChart(ArrayList<RrData> rrDatas) {
        ScatterChart nnScatterChart = new ScatterChart();

        int dataSize = rrDatas.size();
        double[] nnDataSrc = new double[dataSize];
        Log.e("Page1Summary","---rrDiffScatter---size:" + dataSize);

        double max = 0;
        double min = 0;
        for (int i = 0; i < nnDataSrc.length; i++) {
            // Scatter values stay as doubles, unlike the histogram inputs, which are cast to int.
            nnDataSrc[i] = rrDatas.get(i).value;
            if (max < nnDataSrc[i]) {
                    max = nnDataSrc[i];
            }
            if(min > nnDataSrc[i]) {
                min = nnDataSrc[i];
            }
        }
        Log.e("Page1Summary", "---rrDiffScatter---max:" + max + ",min:" + min);

        nnScatterChart.setUint("ms", 1000, -1000, 500, nnDataSrc);
        nnScatterChart.setTitle("RR间期差值散点图");
        return nnScatterChart;
    }

    private ScatterChart createRrScatterChart(ArrayList<RrData> rrDatas) {
        ScatterChart nnScatterChart = new ScatterChart();

        int dataSize = rrDatas.size();
        double[] nnDataSrc = new double[dataSize];
        Log.e("Page1Summary","---rrScatter---size:" + dataSize);

        double max = 0;
        double min = 0;
        for (int i = 0; i < nnDataSrc.length; i++) {
            nnDataSrc[i] = rrDatas.get(i).value;
            if (max < nnDataSrc[i]) {
                max = nnDataSrc[i];
            }
            if(min > nnDataSrc[i]) {
                min = nnDataSrc[i];
            }
        }
        Log.e("Page1Summary", "---rrScatter---max:" + max + ",min:" + min);

        nnScatterChart.setUint("ms", 2000, 0, 500, nnDataSrc);
        nnScatterChart.setTitle("RR间期散点图");
        return nnScatterChart;
    }

}
