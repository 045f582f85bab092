/*
 * Builds a second HRV trend page with the same five-band layout as Page3TrendChart. setReport
 * takes the report's per-segment results and turns them into TP, msHCS, LF/HF, msSN and msVN
 * charts. Each chart gets a label with the report's summary value in two decimals and no unit. The
 * TP axis is derived from the data, and the others use fixed ranges. render draws the container's
 * frame and charts and then the page title over them.
 */
package com.calnenex.hrv.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.calnenex.hrv.HrvLongTermReportV2;
import com.calnenex.hrv.HrvResult;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class Page4TrendChart extends PageContainer {

	/**
	 * Formats all five summary labels; 0.4567 becomes "0.46".
	 */
	protected DecimalFormat twoDecimalFormat3 = new DecimalFormat("0.00");
	protected DecimalFormat threeDecimalFormat3 = new DecimalFormat("0.000");

	public Page4TrendChart(String headText, String footText, int width, int height, float dpMM) {
		super(headText, footText, width, height, dpMM);
	}

	/**
	 * A float chart is used because the axis bounds and step are fractional-capable floats: 0 to
	 * 10 in steps of 1 with an empty unit label. createHF_LFChart below uses the same scale for
	 * LF_HF.
	 */
	private floatValueTimeChart create_msHCSChart(ArrayList<HrvResult> results) {
		floatValueTimeChart valueTimeChart = new floatValueTimeChart();
		int msHCSCount = results.size();
		double[] msHCSs = new double[msHCSCount];
		Log.e("Page4TrendChart", "---msHCS---size:" + msHCSCount);
		for (int i = 0; i < msHCSs.length; i++) {
			msHCSs[i] = results.get(i).msHCS;
		}
		valueTimeChart.setUint("", 10.0f, 0.0f, 1.0f, msHCSs);
		valueTimeChart.setTitle("msHCS 心脏协调分数");
		return valueTimeChart;
	}

	private floatValueTimeChart createHF_LFChart(ArrayList<HrvResult> results) {
		floatValueTimeChart valueTimeChart = new floatValueTimeChart();
		int lf_hfCount = results.size();
		double[] lf_hfs = new double[lf_hfCount];
		Log.e("Page4TrendChart", "---LF/HF---size:" + lf_hfCount);
		for (int i = 0; i < lf_hfs.length; i++) {
			lf_hfs[i] = results.get(i).LF_HF;
		}
		valueTimeChart.setUint("", 10.0f, 0.0f, 1.0f, lf_hfs);
		valueTimeChart.setTitle("LF/HF");
		return valueTimeChart;
	}

	/**
	 * Each TP is truncated to int before it is stored (1234.9 becomes 1234), and max and min track
	 * the truncated values, so the axis spans exactly the data range instead of a fixed one.
	 * Seeding max and min from results.get(0) means an empty list throws
	 * IndexOutOfBoundsException.
	 */
	private ValueTimeChart createTpChart(ArrayList<HrvResult> results) {
		ValueTimeChart valueTimeChart = new ValueTimeChart();
		int tpCount = results.size();
		double[] tps = new double[tpCount];
		Log.e("Page4TrendChart", "---tp---size:" + tpCount);
		int max = (int) results.get(0).TP;
		int min = max;
		for (int i = 0; i < tps.length; i++) {
			tps[i] = (int) results.get(i).TP;
			if (tps[i] > max)
				max = (int) tps[i];
			if (tps[i] < min)
				min = (int) tps[i];
		}
		// The step uses integer division: max 1234 and min 200 give a step of 103; a spread under
		// 10 (always so with one segment) gets a step of 1, as ValueTimeChart divides by it.
		valueTimeChart.setUint("ms*ms", max, min, Math.max(1, (max - min) / 10), tps);
		valueTimeChart.setTitle("TP");
		return valueTimeChart;
	}

	/**
	 * msSN and msVN (below) share a fixed 0–100 axis with step 10 and no unit label.
	 */
	private ValueTimeChart create_msSN_Chart(ArrayList<HrvResult> results) {
		ValueTimeChart valueTimeChart = new ValueTimeChart();
		int SN_Count = results.size();
		double[] sns = new double[SN_Count];
		Log.e("Page4TrendChart", "---msSN---size:" + SN_Count);
		for (int i = 0; i < sns.length; i++) {
			sns[i] = results.get(i).msSN;
		}
		valueTimeChart.setUint("", 100, 0, 10, sns);
		valueTimeChart.setTitle("msSN 交感神经兴奋度");
		return valueTimeChart;
	}

	private ValueTimeChart create_msVN_Chart(ArrayList<HrvResult> results) {
		ValueTimeChart valueTimeChart = new ValueTimeChart();
		int VN_Count = results.size();
		double[] vns = new double[VN_Count];
		Log.e("Page4TrendChart", "---msVN---size:" + VN_Count);
		for (int i = 0; i < vns.length; i++) {
			vns[i] = results.get(i).msVN;
		}
		valueTimeChart.setUint("", 100, 0, 10, vns);
		valueTimeChart.setTitle("msVN 迷走神经兴奋度");
		return valueTimeChart;
	}

	private floatValueTimeChart createNormalHFChart(ArrayList<HrvResult> results) {
		floatValueTimeChart valueTimeChart = new floatValueTimeChart();
		int normalHFCount = results.size();
		double[] normalHFs = new double[normalHFCount];
		Log.e("Page4TrendChart", "---nomalHF---size:" + normalHFCount);
		for (int i = 0; i < normalHFs.length; i++) {
			normalHFs[i] = results.get(i).nomalHF;
		}
		valueTimeChart.setUint("", 1.0f, 0.0f, 0.1f, normalHFs);
		valueTimeChart.setTitle("nomalHF");
		return valueTimeChart;
	}

	private floatValueTimeChart createNormalLFChart(ArrayList<HrvResult> results) {
		floatValueTimeChart valueTimeChart = new floatValueTimeChart();
		int normalLFCount = results.size();
		double[] normalLFs = new double[normalLFCount];
		Log.e("Page4TrendChart", "---nomalLF---size:" + normalLFCount);
		for (int i = 0; i < normalLFs.length; i++) {
			normalLFs[i] = results.get(i).nomalLF;
		}
		valueTimeChart.setUint("", 1.0f, 0.0f, 0.1f, normalLFs);
		valueTimeChart.setTitle("NormalLF");
		return valueTimeChart;
	}

	@Override
	public void render(Canvas canvas) {
		super.render(canvas);
		drawTitle(canvas);
	}

	private HrvLongTermReportV2 mReport;

	/**
	 * Bands are laid out as on Page3TrendChart: TP at 30 mm, msHCS at 80, LF/HF at 130, msSN at
	 * 180 and msVN at 230, each 45 mm tall. Because TP is built first, an empty resultList stops
	 * setReport before any chart is added.
	 */
	public void setReport(HrvLongTermReportV2 report) {
		this.mReport = report;
		float left, top, right, bottom;

		left = 30 * dpmm;
		top = 30 * dpmm;
		right = (width - 30) * dpmm;
		bottom = top + 45 * dpmm;
		ValueTimeChart tpChart = createTpChart(mReport.resultList);
		tpChart.setRect(new Rect((int) left, (int) top, (int) right, (int) bottom));
		tpChart.setDpmm(dpmm);
		addChart(tpChart);
		addStringTable(right / dpmm - 30, right / dpmm, top / dpmm + 3, "全天值：",
				twoDecimalFormat3.format(mReport.summary.result.TP), 3.0f, Color.BLACK);

		left = 30 * dpmm;
		top = 80 * dpmm;
		right = (width - 30) * dpmm;
		bottom = top + 45 * dpmm;
		floatValueTimeChart msHcsChart = create_msHCSChart(mReport.resultList);
		msHcsChart.setRect(new Rect((int) left, (int) top, (int) right, (int) bottom));
		msHcsChart.setDpmm(dpmm);
		addChart(msHcsChart);
		addStringTable(right / dpmm - 30, right / dpmm, top / dpmm + 3, "全天值：",
				twoDecimalFormat3.format(mReport.summary.result.msHCS), 3.0f, Color.BLACK);

		left = 30 * dpmm;
		top = 130 * dpmm;
		right = (width - 30) * dpmm;
		bottom = top + 45 * dpmm;
		floatValueTimeChart lfChart = createHF_LFChart(mReport.resultList);
		lfChart.setRect(new Rect((int) left, (int) top, (int) right, (int) bottom));
		lfChart.setDpmm(dpmm);
		addChart(lfChart);
		addStringTable(right / dpmm - 30, right / dpmm, top / dpmm + 3, "全天值：",
				twoDecimalFormat3.format(mReport.summary.result.LF_HF), 3.0f, Color.BLACK);

		left = 30 * dpmm;
		top = 180 * dpmm;
		right = (width - 30) * dpmm;
		bottom = top + 45 * dpmm;
		ValueTimeChart msSNChart = create_msSN_Chart(mReport.resultList);
		msSNChart.setRect(new Rect((int) left, (int) top, (int) right, (int) bottom));
		msSNChart.setDpmm(dpmm);
		addChart(msSNChart);
		addStringTable(right / dpmm - 30, right / dpmm, top / dpmm + 3, "全天值：",
				twoDecimalFormat3.format(mReport.summary.result.msSN), 3.0f, Color.BLACK);

		left = 30 * dpmm;
		top = 230 * dpmm;
		right = (width - 30) * dpmm;
		bottom = top + 45 * dpmm;
		ValueTimeChart msVNChart = create_msVN_Chart(mReport.resultList);
		msVNChart.setRect(new Rect((int) left, (int) top, (int) right, (int) bottom));
		msVNChart.setDpmm(dpmm);
		addChart(msVNChart);
		addStringTable(right / dpmm - 30, right / dpmm, top / dpmm + 3, "全天值：",
				twoDecimalFormat3.format(mReport.summary.result.msVN), 3.0f, Color.BLACK);

	}

	/**
	 * Draws the same title and 22 mm rule as the other trend page, centred at half the page width.
	 */
	private void drawTitle(Canvas canvas) {
		drawText(canvas, "心率变异（HRV）趋势图", width / 2.0f, 20.0f, 5.0f, Color.BLACK, Paint.Align.CENTER);
		drawScaledLine(canvas, Color.BLACK, 1.f, 5, 22, width - 5, 22);
	}

	private void addStringTable(float left, float right, float top, String title, String content, float fontSize,
			int color) {
		// Positions and font size are in millimetres; TextChart scales them with the dpmm it is
		// given.
		TextChart stringTable = new TextChart();
		stringTable.setDpmm(dpmm);
		stringTable.setText(title, content, color, fontSize, left, right, top);
		addChart(stringTable);
	}

}
