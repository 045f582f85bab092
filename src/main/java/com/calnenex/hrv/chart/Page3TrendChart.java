/*
 * Builds an HRV trend page. setReport takes a long-term report and turns its NN-interval timeline
 * and its per-segment results into five charts stacked down the page, each with a text label
 * showing the report's summary value, all added to the inherited chart list. render lets
 * PageContainer draw the frame, header, footer and those charts in the order they were added, then
 * draws the page title and its rule on top. setReport must run before render, or only the frame
 * and title appear, and every call adds one more full set of charts to the list.
 */
package com.calnenex.hrv.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.calnenex.hrv.HrvLongTermReportV2;
import com.calnenex.hrv.HrvResult;
import com.calnenex.hrv.RrCalculate;
import com.calnenex.hrv.RrData;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class Page3TrendChart extends PageContainer {

	/**
	 * Used for every summary label on this page; 42.5 becomes "42.50".
	 */
	protected DecimalFormat twoDecimalFormat2 = new DecimalFormat("0.00");
	protected DecimalFormat threeDecimalFormat2 = new DecimalFormat("0.000");

	public Page3TrendChart(String headText, String footText, int width, int height, float dpMM) {
		super(headText, footText, width, height, dpMM);
	}

	/**
	 * RrCalculate.rrdata yields points that each carry a time in seconds and a value; they are
	 * split into two parallel arrays of equal length, so values[i] is plotted at times[i]. The
	 * axis runs 0–2000 ms in steps of 200, which gives ten divisions.
	 */
	private XYChart createRrChart(ArrayList<Double> nnlist) {
		ArrayList<RrData> rrData = RrCalculate.rrdata(nnlist);
		int pointCount = rrData.size();
		double[] pointsSec = new double[pointCount];
		for (int i = 0; i < pointsSec.length; i++) {
			pointsSec[i] = rrData.get(i).timeSec;
		}
		double[] points = new double[pointCount];
		for (int i = 0; i < points.length; i++) {
			points[i] = rrData.get(i).value;
		}

		Log.e("Page3TrendChart", "---createRrChart---size:" + pointCount);

		XYChart xyChart = new XYChart();
		xyChart.setUint("ms", 2000, 0, 200, points, pointsSec);
		xyChart.setTitle("NN间期");

		return xyChart;
	}

	/**
	 * Copies each result's rmssd in list order, one point per result, on a fixed 0–300 ms axis
	 * with step 30. The SDNN and SDSD builders below follow the same pattern with 0–250 step 25,
	 * and PNN50 uses 0–100 % step 10.
	 */
	private ValueTimeChart createRmssdChart(ArrayList<HrvResult> results) {
		ValueTimeChart valueTimeChart = new ValueTimeChart();
		int rMSSDCount = results.size();
		double[] rMSSDs = new double[rMSSDCount];
		Log.e("Page3TrendChart", "---rMSSDChart---size:" + rMSSDCount);
		for (int i = 0; i < rMSSDs.length; i++) {
			rMSSDs[i] = results.get(i).rmssd;
		}
		valueTimeChart.setUint("ms", 300, 0, 30, rMSSDs);
		valueTimeChart.setTitle("rMSSD");
		return valueTimeChart;
	}

	private ValueTimeChart createSdnnChart(ArrayList<HrvResult> results) {
		ValueTimeChart valueTimeChart = new ValueTimeChart();
		int sdnnCount = results.size();
		double[] sdnns = new double[sdnnCount];
		Log.e("Page3TrendChart", "---sdnnChart---size:" + sdnnCount);
		for (int i = 0; i < sdnns.length; i++) {
			sdnns[i] = results.get(i).sdnn;
		}

		valueTimeChart.setUint("ms", 250, 0, 25, sdnns);
		valueTimeChart.setTitle("SDNN");
		return valueTimeChart;
	}

	private ValueTimeChart createSdsdChart(ArrayList<HrvResult> results) {
		ValueTimeChart valueTimeChart = new ValueTimeChart();

		int sdsdCount = results.size();
		double[] sdsds = new double[sdsdCount];
		Log.e("Page3TrendChart", "---sdsdChart---size:" + sdsdCount);
		for (int i = 0; i < sdsds.length; i++) {
			sdsds[i] = results.get(i).sdsd;
		}
		valueTimeChart.setUint("ms", 250, 0, 25, sdsds);
		valueTimeChart.setTitle("SDSD");
		return valueTimeChart;
	}

	private ValueTimeChart createPnn50Chart(ArrayList<HrvResult> results) {
		ValueTimeChart valueTimeChart = new ValueTimeChart();

		int pnn50Count = results.size();
		double[] pnn50s = new double[pnn50Count];
		Log.e("Page3TrendChart", "---Pnn50Chart---size:" + pnn50Count);
		for (int i = 0; i < pnn50s.length; i++) {
			pnn50s[i] = results.get(i).pnn50;
		}
		valueTimeChart.setUint("%", 100, 0, 10, pnn50s);
		valueTimeChart.setTitle("PNN50");
		return valueTimeChart;
	}

	/**
	 * The parent draws the frame and the charts first, so the title drawn afterwards sits above
	 * them.
	 */
	@Override
	public void render(Canvas canvas) {
		super.render(canvas);
		drawTitle(canvas);
	}

	private HrvLongTermReportV2 mReport;

	/**
	 * Page coordinates are in millimetres, and chart rectangles are converted to pixels (mm ×
	 * dpmm) and truncated to int. Each band is 45 mm tall, and the tops at 30, 80, 130, 180 and
	 * 230 mm leave 5 mm gaps. Horizontally a band spans 30 mm to width−30 mm, so a 210 mm page
	 * gives 30–180 mm. Each label sits in a 30 mm strip that ends at the chart's right edge, 3 mm
	 * below its top, and is given in mm because TextChart receives dpmm.
	 */
	public void setReport(HrvLongTermReportV2 report) {
		this.mReport = report;
		float left, top, right, bottom;

		left = 30 * dpmm;
		top = 30 * dpmm;
		right = (width - 30) * dpmm;
		bottom = top + 45 * dpmm;
		ArrayList<RrData> f_rrData = mReport.getRrTimelist();
		// The NN chart is fed a copy of the report's timeline, passed through rrDataFilter, and
		// its label shows the summary mean.
		XYChart rrChart = createRrChart(RrCalculate.rrDataFilter(mReport.copyRrDataList(f_rrData)));
		rrChart.setRect(new Rect((int) left, (int) top, (int) right, (int) bottom));
		rrChart.setDpmm(dpmm);
		addChart(rrChart);

		addStringTable(right / dpmm - 30, right / dpmm, top / dpmm + 3, "全天值：",
				twoDecimalFormat2.format(mReport.summary.result.mean) + " ms", 3.0f, Color.BLACK);

		left = 30 * dpmm;
		top = 80 * dpmm;
		right = (width - 30) * dpmm;
		bottom = top + 45 * dpmm;
		ValueTimeChart sdnnChart = createSdnnChart(mReport.resultList);
		sdnnChart.setRect(new Rect((int) left, (int) top, (int) right, (int) bottom));
		sdnnChart.setDpmm(dpmm);
		addChart(sdnnChart);
		addStringTable(right / dpmm - 30, right / dpmm, top / dpmm + 3, "全天值：",
				twoDecimalFormat2.format(mReport.summary.result.sdnn) + " ms", 3.0f, Color.BLACK);

		left = 30 * dpmm;
		top = 130 * dpmm;
		right = (width - 30) * dpmm;
		bottom = top + 45 * dpmm;
		ValueTimeChart rmssdChart = createRmssdChart(mReport.resultList);
		rmssdChart.setRect(new Rect((int) left, (int) top, (int) right, (int) bottom));
		rmssdChart.setDpmm(dpmm);
		addChart(rmssdChart);
		addStringTable(right / dpmm - 30, right / dpmm, top / dpmm + 3, "全天值：",
				twoDecimalFormat2.format(mReport.summary.result.rmssd) + " ms", 3.0f, Color.BLACK);

		left = 30 * dpmm;
		top = 180 * dpmm;
		right = (width - 30) * dpmm;
		bottom = top + 45 * dpmm;
		ValueTimeChart sdsdChart = createSdsdChart(mReport.resultList);
		sdsdChart.setRect(new Rect((int) left, (int) top, (int) right, (int) bottom));
		sdsdChart.setDpmm(dpmm);
		addChart(sdsdChart);
		addStringTable(right / dpmm - 30, right / dpmm, top / dpmm + 3, "全天值：",
				twoDecimalFormat2.format(mReport.summary.result.sdsd) + " ms", 3.0f, Color.BLACK);

		left = 30 * dpmm;
		top = 230 * dpmm;
		right = (width - 30) * dpmm;
		bottom = top + 45 * dpmm;
		ValueTimeChart pnn50Chart = createPnn50Chart(mReport.resultList);
		pnn50Chart.setRect(new Rect((int) left, (int) top, (int) right, (int) bottom));
		pnn50Chart.setDpmm(dpmm);
		addChart(pnn50Chart);
		addStringTable(right / dpmm - 30, right / dpmm, top / dpmm + 3, "全天值：",
				twoDecimalFormat2.format(mReport.summary.result.pnn50) + " %", 3.0f, Color.BLACK);
	}

	/**
	 * The title is centred at half the page width with a 5 mm size and a baseline at 20 mm; the
	 * rule at 22 mm runs from 5 to width−5 mm, the same x range as the frame PageContainer draws.
	 */
	private void drawTitle(Canvas canvas) {
		drawText(canvas, "心率变异（HRV）趋势图", width / 2.0f, 20.0f, 5.0f, Color.BLACK, Paint.Align.CENTER);
		drawScaledLine(canvas, Color.BLACK, 1.f, 5, 22, width - 5, 22);
	}

	private void addStringTable(float left, float right, float top, String title, String content, float fontSize,
			int color) {
		// All positions and the font size are in millimetres, and dpmm is handed over so TextChart
		// can scale them to pixels.
		TextChart stringTable = new TextChart();
		stringTable.setDpmm(dpmm);
		stringTable.setText(title, content, color, fontSize, left, right, top);
		addChart(stringTable);
	}

}
