package com.quavavo.health.twelve;

import android.content.Context;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

/**
 * The PDF report of a twelve-lead record: one A4 landscape page with the measurements, the
 * automatic result and the leads, laid out like HealthECGIMGUtil but at the gain and paper speed
 * chosen on the test screen. The page is written as PDF drawing operators; the text uses the
 * standard Chinese font STSong-Light, which PDF readers supply, so no font is embedded.
 */
public class PDFUtils2Device {
	/** A4 landscape in points (1/72 inch). */
	private static final int PAGE_WIDTH = 842, PAGE_HEIGHT = 595;
	private static final float PT_PER_MM = 72 / 25.4f;
	private static final float MARGIN_MM = 10;
	private static final float HEAD_MM = 30;
	private static final Charset ASCII = Charset.forName("US-ASCII");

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
		final StringBuilder ops = new StringBuilder();
		// user space in mm with y downwards, like the picture
		ops.append(num(PT_PER_MM)).append(" 0 0 ").append(num(-PT_PER_MM)).append(" 0 ").append(PAGE_HEIGHT)
				.append(" cm 1 J 1 j\n");
		HealthECGIMGUtil.Sheet sheet = new HealthECGIMGUtil.Sheet() {
			@Override
			public void line(float x0, float y0, float x1, float y1, int color, float width) {
				stroke(color, width);
				ops.append(num(x0)).append(' ').append(num(y0)).append(" m ").append(num(x1)).append(' ')
						.append(num(y1)).append(" l S\n");
			}

			@Override
			public void polyline(float[] xy, int count, int color, float width) {
				stroke(color, width);
				ops.append(num(xy[0])).append(' ').append(num(xy[1])).append(" m\n");
				for (int i = 1; i < count; i++) {
					ops.append(num(xy[2 * i])).append(' ').append(num(xy[2 * i + 1])).append(" l\n");
				}
				ops.append("S\n");
			}

			@Override
			public void text(String text, float x, float y, float size, int color) {
				ops.append("BT ").append(rgb(color)).append(" rg /F1 ").append(num(size)).append(" Tf 1 0 0 -1 ")
						.append(num(x)).append(' ').append(num(y)).append(" Tm <");
				for (int i = 0; i < text.length(); i++) {
					ops.append(String.format(Locale.US, "%04X", (int) text.charAt(i)));
				}
				ops.append("> Tj ET\n");
			}

			private void stroke(int color, float width) {
				ops.append(rgb(color)).append(" RG ").append(num(width)).append(" w\n");
			}
		};
		HealthECGIMGUtil.drawInfo(sheet, MARGIN_MM, MARGIN_MM, ecgMap, true, mmPerS, mmPerMv);
		HealthECGIMGUtil.drawEcg(sheet, MARGIN_MM, MARGIN_MM + HEAD_MM, PAGE_WIDTH / PT_PER_MM - 2 * MARGIN_MM, data,
				mmPerMv, mmPerS, rhythmLead);

		File file = new File(FileUtil.getDir("PDF"), HealthECGIMGUtil.fileName(ecgMap) + ".pdf");
		OutputStream out = null;
		try {
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			DeflaterOutputStream deflater = new DeflaterOutputStream(content);
			deflater.write(ops.toString().getBytes(ASCII));
			deflater.close();
			out = new FileOutputStream(file);
			writePdf(out, content.toByteArray());
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** The objects of a one-page document, the cross-reference table and the trailer. */
	private static void writePdf(OutputStream out, byte[] content) throws IOException {
		List<String> objects = new ArrayList<String>();
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		objects.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
		objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + PAGE_WIDTH + " " + PAGE_HEIGHT
				+ "] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>");
		objects.add(null); // the content stream
		objects.add("<< /Type /Font /Subtype /Type0 /BaseFont /STSong-Light /Encoding /UniGB-UCS2-H"
				+ " /DescendantFonts [6 0 R] >>");
		objects.add("<< /Type /Font /Subtype /CIDFontType0 /BaseFont /STSong-Light /CIDSystemInfo"
				+ " << /Registry (Adobe) /Ordering (GB1) /Supplement 2 >> /FontDescriptor 7 0 R /DW 1000"
				+ " /W [1 95 500] >>");
		objects.add("<< /Type /FontDescriptor /FontName /STSong-Light /Flags 6 /FontBBox [-25 -254 1000 880]"
				+ " /ItalicAngle 0 /Ascent 880 /Descent -120 /CapHeight 880 /StemV 93 >>");

		long[] offsets = new long[objects.size()];
		long pos = 0;
		pos += write(out, "%PDF-1.4\n");
		for (int i = 0; i < objects.size(); i++) {
			offsets[i] = pos;
			pos += write(out, (i + 1) + " 0 obj\n");
			if (objects.get(i) == null) {
				pos += write(out, "<< /Length " + content.length + " /Filter /FlateDecode >>\nstream\n");
				out.write(content);
				pos += content.length;
				pos += write(out, "\nendstream");
			} else {
				pos += write(out, objects.get(i));
			}
			pos += write(out, "\nendobj\n");
		}
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
		for (long offset : offsets) {
			xref.append(String.format(Locale.US, "%010d 00000 n \n", offset));
		}
		xref.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
				.append(pos).append("\n%%EOF\n");
		write(out, xref.toString());
	}

	private static int write(OutputStream out, String s) throws IOException {
		byte[] b = s.getBytes(ASCII);
		out.write(b);
		return b.length;
	}

	/** Two decimals at most, without exponent. */
	private static String num(float f) {
		float r = Math.round(f * 100) / 100f;
		return r == (int) r ? String.valueOf((int) r) : String.valueOf(r);
	}

	private static String rgb(int color) {
		return num(Color.red(color) / 255f) + " " + num(Color.green(color) / 255f) + " " + num(Color.blue(color) / 255f);
	}
}
