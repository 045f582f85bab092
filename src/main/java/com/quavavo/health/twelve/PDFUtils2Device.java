package com.quavavo.health.twelve;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * The PDF report of a twelve-lead record: one A4 landscape page with the measurements, the
 * automatic result and the leads, drawn like HealthECGIMGUtil but at the gain and paper speed
 * chosen on the test screen.
 */
public class PDFUtils2Device {
	/** A4 landscape in points (1/72 inch). */
	private static final int PAGE_WIDTH = 842, PAGE_HEIGHT = 595;
	private static final float PT_PER_MM = 72 / 25.4f;
	private static final float MARGIN_MM = 10;
	private static final float HEAD_MM = 30;

	/**
	 * Writes ECGDATA/PDF/&lt;check time&gt;.pdf.
	 *
	 * @param ecgMap     ECG_PATIENT_INFO (ecg_checktime) and ECG_ANALYSE_PARAM (the measurements)
	 * @param data       samples of each lead, keyed 0 to 11
	 * @param gain       the screen's waveGain: 1, 2 or 4 for 20, 10 or 5 mm/mV
	 * @param speed      the screen's waveSpeed: 0, 1 or 2 for 25, 12.5 or 50 mm/s
	 * @param rhythmLead index of the lead drawn as the rhythm strip
	 * @return the file's path, or null when it could not be written
	 */
	public String savePDF(Context context, Map<String, Map<String, String>> ecgMap, Map<Integer, int[]> data,
			int gain, int speed, int rhythmLead) {
		float mmPerMv = 20f / gain;
		float mmPerS = speed == 1 ? 12.5f : speed == 2 ? 50 : 25;
		PdfDocument document = new PdfDocument();
		PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, 1).create());
		Canvas canvas = page.getCanvas();
		canvas.scale(PT_PER_MM, PT_PER_MM);
		float widthMm = PAGE_WIDTH / PT_PER_MM - 2 * MARGIN_MM;
		HealthECGIMGUtil.drawInfo(canvas, MARGIN_MM, MARGIN_MM, ecgMap, true, mmPerS, mmPerMv);
		HealthECGIMGUtil.drawEcg(canvas, MARGIN_MM, MARGIN_MM + HEAD_MM, widthMm, data, mmPerMv, mmPerS, rhythmLead);
		document.finishPage(page);

		File file = new File(FileUtil.getDir("PDF"), HealthECGIMGUtil.fileName(ecgMap) + ".pdf");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			document.writeTo(out);
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			document.close();
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
