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
	 * Where the sheet is drawn, in mm with y downwards: a Canvas for the picture, PDF operators
	 * for the report.
	 */
	interface Sheet {
		void line(float x0, float y0, float x1, float y1, int color, float width);

		/** Joins count points, x and y alternating in xy. */
		void polyline(float[] xy, int count, int color, float width);

		/** Text with its baseline starting at (x, y). */
		void text(String text, float x, float y, float size, int color);
	}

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
		final Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		canvas.scale(PX_PER_MM, PX_PER_MM);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Sheet sheet = new Sheet() {
			@Override
			public void line(float x0, float y0, float x1, float y1, int color, float width) {
				paint.setColor(color);
				paint.setStrokeWidth(width);
				canvas.drawLine(x0, y0, x1, y1, paint);
			}

			@Override
			public void polyline(float[] xy, int count, int color, float width) {
				Path path = new Path();
				path.moveTo(xy[0], xy[1]);
				for (int i = 1; i < count; i++) {
					path.lineTo(xy[2 * i], xy[2 * i + 1]);
				}
				paint.setColor(color);
				paint.setStrokeWidth(width);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawPath(path, paint);
				paint.setStyle(Paint.Style.FILL);
			}

			@Override
			public void text(String text, float x, float y, float size, int color) {
				paint.setColor(color);
				paint.setTextSize(size);
				canvas.drawText(text, x, y, paint);
			}
		};
		drawInfo(sheet, MARGIN_MM, MARGIN_MM, ecgMap, showResult, 25, 10);
		drawEcg(sheet, MARGIN_MM, MARGIN_MM + HEAD_MM, WAVE_MM, data, 10, 25, 1);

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
	 * Writes the heading, measurements, result and settings starting at (x, y); takes about 25 mm.
	 */
	static void drawInfo(Sheet sheet, float x, float y, Map<String, Map<String, String>> ecgMap, boolean showResult,
			float mmPerS, float mmPerMv) {
		Map<String, String> p = ecgMap.get("ECG_ANALYSE_PARAM");
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(fileName(ecgMap))));
		sheet.text("十二导联心电图  " + time, x, y + 5, 5, Color.BLACK);
		sheet.text("HR: " + p.get("HeartRate") + " bpm   PR: " + p.get("PRInterval") + " ms   QRS: "
				+ p.get("QRSDuration") + " ms   QT/QTc: " + p.get("QTD") + "/" + p.get("QTC") + " ms   RR: "
				+ p.get("RRInterval") + " ms", x, y + 11, 3.5f, Color.BLACK);
		sheet.text("P/QRS/T: " + p.get("PAxis") + "/" + p.get("QRSAxis") + "/" + p.get("TAxis") + " °   RV5/SV1: "
				+ p.get("RV5") + "/" + p.get("SV1") + " mV   RV5+SV1: " + p.get("RV5SV1") + " mV", x, y + 16, 3.5f,
				Color.BLACK);
		if (showResult) {
			sheet.text("分析结果: " + ECGDataUtil.getClassByJson(p.get("Auto_Result")) + "  "
					+ ECGDataUtil.getResuByJson(p.get("Auto_Result")), x, y + 21, 3.5f, Color.BLACK);
		}
		sheet.text(fmt(mmPerS) + " mm/s   " + fmt(mmPerMv) + " mm/mV   基线滤波 " + p.get("FilterBase") + "   肌电滤波 "
				+ p.get("FilterMC") + "   工频滤波 " + p.get("FilterAC") + "   低通滤波 " + p.get("FilterLP"), x, y + 26, 3,
				Color.DKGRAY);
	}

	private static String fmt(float f) {
		return f == (int) f ? String.valueOf((int) f) : String.valueOf(f);
	}

	/**
	 * Draws the mm grid and the leads: three rows of four columns, each column showing the next
	 * stretch of the record, and below them the rhythm lead over the whole width. Takes 4 *
	 * ROW_MM of height.
	 */
	static void drawEcg(Sheet sheet, float left, float top, float widthMm, Map<Integer, int[]> data, float mmPerMv,
			float mmPerS, int rhythmLead) {
		float heightMm = 4 * ROW_MM;
		int major = Color.rgb(240, 150, 150), minor = Color.rgb(252, 220, 220);
		for (int i = 0; i <= widthMm; i++) {
			sheet.line(left + i, top, left + i, top + heightMm, i % 5 == 0 ? major : minor, 0.05f);
		}
		for (int i = 0; i <= heightMm; i++) {
			sheet.line(left, top + i, left + widthMm, top + i, i % 5 == 0 ? major : minor, 0.05f);
		}
		float colMm = widthMm / COLUMNS.length;
		int colSamples = (int) (colMm / mmPerS * SAMPLE_RATE);
		for (int c = 0; c < COLUMNS.length; c++) {
			for (int r = 0; r < COLUMNS[c].length; r++) {
				int lead = COLUMNS[c][r];
				float x = left + c * colMm;
				drawLead(sheet, data.get(lead), c * colSamples, colSamples, x, top + r * ROW_MM + ROW_MM / 2, mmPerS,
						mmPerMv);
				sheet.text(StringUtil.LEAD_NAMES[lead], x + 1, top + r * ROW_MM + 4, 3, Color.BLACK);
			}
		}
		drawLead(sheet, data.get(rhythmLead), 0, (int) (widthMm / mmPerS * SAMPLE_RATE), left,
				top + 3 * ROW_MM + ROW_MM / 2, mmPerS, mmPerMv);
		sheet.text(StringUtil.LEAD_NAMES[rhythmLead], left + 1, top + 3 * ROW_MM + 4, 3, Color.BLACK);
	}

	private static void drawLead(Sheet sheet, int[] samples, int from, int count, float x, float base, float mmPerS,
			float mmPerMv) {
		int n = Math.min(samples.length, from + count) - from;
		if (n < 2) {
			return;
		}
		float[] xy = new float[2 * n];
		for (int i = 0; i < n; i++) {
			xy[2 * i] = x + i * mmPerS / SAMPLE_RATE;
			xy[2 * i + 1] = base - samples[from + i] / COUNTS_PER_MV * mmPerMv;
		}
		sheet.polyline(xy, n, Color.BLACK, 0.15f);
	}
}
