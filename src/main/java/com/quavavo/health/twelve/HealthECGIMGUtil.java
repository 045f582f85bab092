package com.quavavo.health.twelve;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * The picture of a twelve-lead record: the measurements above a standard sheet (leads in three
 * rows of four columns, lead II as the rhythm strip below) at 25 mm/s and 10 mm/mV on a mm grid.
 * The drawing is shared with PDFUtils2Device.
 */
public class HealthECGIMGUtil {
	/** Device counts per mV. */
	static final float COUNTS_PER_MV = 10485.76f;
	static final int SAMPLE_RATE = 500;
	/** Height of one row of leads, mm. */
	static final float ROW_MM = 30;
	/** Lead index of each cell: columns of three rows. */
	private static final int[][] COLUMNS = { { 0, 1, 2 }, { 3, 4, 5 }, { 6, 7, 8 }, { 9, 10, 11 } };

	private static final float PX_PER_MM = 8;
	private static final float MARGIN_MM = 5;
	private static final float WAVE_MM = 250;
	private static final float HEAD_MM = 30;

	/**
	 * Writes ECGDATA/IMG/&lt;check time&gt;.png.
	 *
	 * @param ecgMap     ECG_PATIENT_INFO (ecg_checktime) and ECG_ANALYSE_PARAM (the measurements)
	 * @param data       samples of each lead, keyed 0 to 11
	 * @param showResult whether the automatic analysis result is written
	 * @return the file's path, or null when it could not be written
	 */
	public String creatECGDataImage(Context context, Map<String, Map<String, String>> ecgMap, Map<Integer, int[]> data,
			boolean showResult) {
		float widthMm = WAVE_MM + 2 * MARGIN_MM;
		float heightMm = HEAD_MM + 4 * ROW_MM + 2 * MARGIN_MM;
		Bitmap bitmap = Bitmap.createBitmap((int) (widthMm * PX_PER_MM), (int) (heightMm * PX_PER_MM),
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		canvas.scale(PX_PER_MM, PX_PER_MM);
		drawInfo(canvas, MARGIN_MM, MARGIN_MM, ecgMap, showResult, 25, 10);
		drawEcg(canvas, MARGIN_MM, MARGIN_MM + HEAD_MM, WAVE_MM, data, 10, 25, 1);

		File file = new File(FileUtil.getDir("IMG"), fileName(ecgMap) + ".png");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			bitmap.recycle();
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** The check time in milliseconds, or the current time when it is missing. */
	static String fileName(Map<String, Map<String, String>> ecgMap) {
		Map<String, String> patient = ecgMap.get("ECG_PATIENT_INFO");
		String time = patient == null ? null : patient.get("ecg_checktime");
		return time == null ? String.valueOf(System.currentTimeMillis()) : time;
	}

	/**
	 * Writes the heading, measurements, result and settings in the canvas' mm units, starting at
	 * (x, y); takes about 25 mm.
	 */
	static void drawInfo(Canvas canvas, float x, float y, Map<String, Map<String, String>> ecgMap,
			boolean showResult, float mmPerS, float mmPerMv) {
		Map<String, String> p = ecgMap.get("ECG_ANALYSE_PARAM");
		String time = fileName(ecgMap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(5);
		canvas.drawText("十二导联心电图  " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(time))),
				x, y + 5, paint);
		paint.setTextSize(3.5f);
		canvas.drawText("HR: " + p.get("HeartRate") + " bpm   PR: " + p.get("PRInterval") + " ms   QRS: "
				+ p.get("QRSDuration") + " ms   QT/QTc: " + p.get("QTD") + "/" + p.get("QTC") + " ms   RR: "
				+ p.get("RRInterval") + " ms", x, y + 11, paint);
		canvas.drawText("P/QRS/T: " + p.get("PAxis") + "/" + p.get("QRSAxis") + "/" + p.get("TAxis")
				+ " °   RV5/SV1: " + p.get("RV5") + "/" + p.get("SV1") + " mV   RV5+SV1: " + p.get("RV5SV1") + " mV", x,
				y + 16, paint);
		if (showResult) {
			canvas.drawText("分析结果: " + ECGDataUtil.getClassByJson(p.get("Auto_Result")) + "  "
					+ ECGDataUtil.getResuByJson(p.get("Auto_Result")), x, y + 21, paint);
		}
		paint.setTextSize(3);
		paint.setColor(Color.DKGRAY);
		canvas.drawText(fmt(mmPerS) + " mm/s   " + fmt(mmPerMv) + " mm/mV   基线滤波 " + p.get("FilterBase") + "   肌电滤波 "
				+ p.get("FilterMC") + "   工频滤波 " + p.get("FilterAC") + "   低通滤波 " + p.get("FilterLP"), x, y + 26,
				paint);
	}

	private static String fmt(float f) {
		return f == (int) f ? String.valueOf((int) f) : String.valueOf(f);
	}

	/**
	 * Draws the grid and the leads in the canvas' mm units: three rows of four columns, each
	 * column showing the next stretch of the record, and below them the rhythm lead over the
	 * whole width. Takes 4 * ROW_MM of height.
	 */
	static void drawEcg(Canvas canvas, float left, float top, float widthMm, Map<Integer, int[]> data,
			float mmPerMv, float mmPerS, int rhythmLead) {
		float heightMm = 4 * ROW_MM;
		Paint grid = new Paint();
		grid.setStrokeWidth(0.05f);
		for (int i = 0; i <= widthMm; i++) {
			grid.setColor(i % 5 == 0 ? Color.rgb(240, 150, 150) : Color.rgb(252, 220, 220));
			canvas.drawLine(left + i, top, left + i, top + heightMm, grid);
		}
		for (int i = 0; i <= heightMm; i++) {
			grid.setColor(i % 5 == 0 ? Color.rgb(240, 150, 150) : Color.rgb(252, 220, 220));
			canvas.drawLine(left, top + i, left + widthMm, top + i, grid);
		}
		Paint wave = new Paint(Paint.ANTI_ALIAS_FLAG);
		wave.setColor(Color.BLACK);
		wave.setStyle(Paint.Style.STROKE);
		wave.setStrokeWidth(0.15f);
		Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
		label.setColor(Color.BLACK);
		label.setTextSize(3);
		float colMm = widthMm / COLUMNS.length;
		int colSamples = (int) (colMm / mmPerS * SAMPLE_RATE);
		for (int c = 0; c < COLUMNS.length; c++) {
			for (int r = 0; r < COLUMNS[c].length; r++) {
				int lead = COLUMNS[c][r];
				float x = left + c * colMm;
				float base = top + r * ROW_MM + ROW_MM / 2;
				drawLead(canvas, wave, data.get(lead), c * colSamples, colSamples, x, base, mmPerS, mmPerMv);
				canvas.drawText(StringUtil.LEAD_NAMES[lead], x + 1, top + r * ROW_MM + 4, label);
			}
		}
		float base = top + 3 * ROW_MM + ROW_MM / 2;
		drawLead(canvas, wave, data.get(rhythmLead), 0, (int) (widthMm / mmPerS * SAMPLE_RATE), left, base, mmPerS,
				mmPerMv);
		canvas.drawText(StringUtil.LEAD_NAMES[rhythmLead], left + 1, top + 3 * ROW_MM + 4, label);
	}

	private static void drawLead(Canvas canvas, Paint paint, int[] samples, int from, int count, float x, float base,
			float mmPerS, float mmPerMv) {
		int to = Math.min(samples.length, from + count);
		if (to - from < 2) {
			return;
		}
		Path path = new Path();
		for (int i = from; i < to; i++) {
			float px = x + (i - from) * mmPerS / SAMPLE_RATE;
			float py = base - samples[i] / COUNTS_PER_MV * mmPerMv;
			if (i == from) {
				path.moveTo(px, py);
			} else {
				path.lineTo(px, py);
			}
		}
		canvas.drawPath(path, paint);
	}
}
