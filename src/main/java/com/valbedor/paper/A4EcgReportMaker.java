/*
 * Builds one A4 ECG report and writes it to a file as a PNG, JPEG or PDF, picking the format from
 * how the filename ends. The public createReport overloads fill in defaults (the static DPI, no
 * user info or no extra header elements, full report) and forward to one of two private
 * dispatchers. One dispatcher takes a report type with raw per-lead samples; the other takes
 * prebuilt lead elements with amplitude data. Each builds an EcgLayout on a fresh A4 Paper and
 * hands it to BitmapMaker, either for a PDF written directly or for a Bitmap that makeFile
 * compresses to disk.
 */
package com.valbedor.paper;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.Build;

import com.valbedor.paper.element.EcgLeadElement;
import com.valbedor.paper.layout.EcgLayout;
import com.valbedor.paper.layout.EcgReportConstant.ECG_REPORT_TYPE;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

public class A4EcgReportMaker {
	public static final String ver = "2014";
	public static final String PNG_SUFFIX = ".png";
	public static final String JPG_SUFFIX = ".jpg";
	public static final String PDF_SUFFIX_LOW = "pdf";
	public static final String PDF_SUFFIX_UP = "PDF";
	/**
	 * Mutable and shared by every caller; it is read only when an overload passes the default, and
	 * PDF output ignores it entirely.
	 */
	public static int DPI = 150;
	/**
	 * Quality (0 to 100) handed to Bitmap.compress for JPEG output only; PNG is always written
	 * with 100, which lossless PNG ignores.
	 */
	public static int JPEG_QUALITY = 60;

	public static boolean ECG_WAVE_ONLY = false;

	/**
	 * Sample-array variant with the default DPI, no user info and the full report rather than the
	 * wave only.
	 */
	public static boolean createReport(String filename, ECG_REPORT_TYPE type,
			short[][] allEcgData, EcgBitValue bitValue, float mvSize,
			float secondSize, LinkedList<Element> extraElementList) {
		return createReport(filename, type, allEcgData, bitValue, mvSize,
				secondSize, extraElementList, DPI, false);
	}

	public static boolean createReport(String filename, ECG_REPORT_TYPE type,
			short[][] allEcgData, EcgBitValue bitValue, float mvSize,
			float secondSize, LinkedList<Element> extraElementList, int dpi,
			boolean ecgWaveOnly) {
		return createReport(filename, type, allEcgData, bitValue, null, mvSize,
				secondSize, extraElementList, dpi, ecgWaveOnly);
	}

	/**
	 * Sample-array variant that carries user info but no extra header elements, at the default
	 * DPI.
	 */
	public static boolean createReport(boolean show, String filename,
			ECG_REPORT_TYPE type, short[][] allEcgData, EcgBitValue bitValue,
			UserInfo userInfo, float mvSize, float secondSize) {
		return createReport(filename, type, allEcgData, bitValue, userInfo,
				mvSize, secondSize, null, DPI, false);
	}

	/**
	 * Suffix checks are case sensitive and run in order: ".png", "PNG", ".jpg", "JPEG", "pdf",
	 * "PDF". For example "a.png" and "aPNG" give PNG, but "a.Png" or "a.jpeg" match nothing and
	 * return false before any layout work is done. The PDF checks have no dot, so any name ending
	 * in "pdf" is treated as PDF.
	 */
	private static boolean createReport(String filename, ECG_REPORT_TYPE type,
			short[][] allEcgData, EcgBitValue bitValue, UserInfo userInfo,
			float mvSize, float secondSize,
			LinkedList<Element> extraElementList, int dpi, boolean ecgWaveOnly) {
		CompressFormat format = null;
		boolean isPDF = false;
		if (filename.endsWith(PNG_SUFFIX)) {
			format = CompressFormat.PNG;
		} else if (filename.endsWith(CompressFormat.PNG.name())) {
			format = CompressFormat.PNG;
		} else if (filename.endsWith(JPG_SUFFIX)) {
			format = CompressFormat.JPEG;
		} else if (filename.endsWith(CompressFormat.JPEG.name())) {
			format = CompressFormat.JPEG;
		} else if (filename.endsWith(PDF_SUFFIX_LOW)) {
			isPDF = true;
		} else if (filename.endsWith(PDF_SUFFIX_UP)) {
			isPDF = true;
		} else {
			return false;
		}
		// The dpi argument is dropped on this path and the layout is built at 72 instead; true is
		// returned once createPdfReport finishes without an IOException.
		if (isPDF) {
			try {
				// PDF output is always laid out at 72 dpi
				createPdfReport(type, allEcgData, bitValue, userInfo,
						extraElementList, mvSize, secondSize, 72,
						ecgWaveOnly, filename);
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			// format is non-null here, because every non-PDF branch that gets this far has set it.
			Bitmap bitmap = createBitmapReport(type, allEcgData, bitValue,
					userInfo, extraElementList, mvSize, secondSize, dpi,
					ecgWaveOnly);
			return makeFile(format, bitmap, filename);
		}
	}

	private static Bitmap createBitmapReport(ECG_REPORT_TYPE type,
			short[][] allEcgData, EcgBitValue bitValue, UserInfo userInfo,
			LinkedList<Element> extraElementList, float mvSize,
			float secondSize, int dpi, boolean ecgWaveOnly) {
		// A new layout and Paper are built on every call, so no layout state carries over between
		// reports.
		EcgLayout layout = new EcgLayout();
		Paper paper = Paper.PAPER_TYPE.A4.getType();
		
		paper.setOrientation(1);
		// The paper is oriented and sized for the dpi before layout.init receives it, so the
		// layout is measured against the final page size.
		paper.initByDpi(dpi);
		
		layout.init(paper, userInfo, bitValue, mvSize, secondSize);

		// In this variant the extra elements are appended to the header before the ECG data is
		// loaded, and prepareRender runs last, once content is complete.
		if (extraElementList != null) {
			for (Element ele : extraElementList) {
				layout.addElementInHeaderLast(ele);
			}
		}
		layout.initEcgData(type, allEcgData);
		layout.prepareRender();
		return BitmapMaker.getImage(layout, ecgWaveOnly);
	}

	/**
	 * Same layout sequence as the bitmap path, but BitmapMaker writes the PDF straight to
	 * filename, so no makeFile step follows.
	 */
	private static void createPdfReport(ECG_REPORT_TYPE type,
			short[][] allEcgData, EcgBitValue bitValue, UserInfo userInfo,
			LinkedList<Element> extraElementList, float mvSize,
			float secondSize, int dpi, boolean ecgWaveOnly, String filename)
			throws FileNotFoundException, IOException {
		EcgLayout layout = new EcgLayout();
		Paper paper = Paper.PAPER_TYPE.A4.getType();
		paper.setOrientation(1);
		paper.initByDpi(dpi);
		layout.init(paper, userInfo, bitValue, mvSize, secondSize);

		if (extraElementList != null) {
			for (Element ele : extraElementList) {
				layout.addElementInHeaderLast(ele);
			}
		}
		layout.initEcgData(type, allEcgData);
		layout.prepareRender();
		BitmapMaker.getPdfData(layout, ecgWaveOnly, filename);
	}

	/**
	 * A null type falls back to PNG and appends ".png", so "out" becomes "out.png".
	 * createNewFile's result is not checked; FileOutputStream then truncates any existing file.
	 * Returns false if creating the file, opening the stream or compressing fails, and the finally
	 * block still closes the stream in each of those cases.
	 */
	private static boolean makeFile(CompressFormat type, Bitmap bitmap,
			String filename) {
		CompressFormat format = type;
		if (type == null) {
			format = CompressFormat.PNG;
			filename = filename + ".png";
		}
		boolean isPng = false;
		if (format == CompressFormat.PNG) {
			isPng = true;
		}
		File file = new File(filename);
		try {
			file.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		}
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(file);
			if (isPng) {
				if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100,
						fileOutputStream)) return false;
			} else {
				if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY,
						fileOutputStream)) return false;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * Lead-element variant with the default DPI, no user info and the full report.
	 */
	public static boolean createReport(String filename,
			EcgLeadElement[] allLeadElements, float[] allLeadAmpData,
			EcgBitValue bitValue, float mvSize, float secondSize,
			LinkedList<Element> extraElementList) {
		return createReport(filename, allLeadElements, allLeadAmpData,
				bitValue, null, extraElementList, mvSize, secondSize, DPI,
				false);
	}

	/**
	 * Lead-element variant with a caller-chosen dpi and wave-only flag, still without user info.
	 */
	public static boolean createReport(String filename,
			EcgLeadElement[] allLeadElements, float[] allLeadAmpData,
			EcgBitValue bitValue, float mvSize, float secondSize,
			LinkedList<Element> extraElementList, int dpi, boolean ecgWaveOnly) {
		return createReport(filename, allLeadElements, allLeadAmpData,
				bitValue, null, extraElementList, mvSize, secondSize, dpi,
				ecgWaveOnly);
	}

	/**
	 * Lead-element variant carrying user info but no extra header elements, at the default DPI.
	 */
	public static boolean createReport(boolean show, String filename,
			EcgLeadElement[] allLeadElements, float[] allLeadAmpData,
			EcgBitValue bitValue, UserInfo userInfo, float mvSize,
			float secondSize) {
		return createReport(filename, allLeadElements, allLeadAmpData,
				bitValue, userInfo, null, mvSize, secondSize, DPI, false);
	}

	/**
	 * Same suffix dispatch as the sample-array dispatcher, including the case-sensitive matching
	 * and the false result for unrecognised names.
	 */
	private static boolean createReport(String filename,
			EcgLeadElement[] allLeadElements, float[] allLeadAmpData,
			EcgBitValue bitValue, UserInfo userInfo,
			LinkedList<Element> extraElementList, float mvSize,
			float secondSize, int dpi, boolean ecgWaveOnly) {
		CompressFormat format = null;
		boolean isPDF = false;
		if (filename.endsWith(PNG_SUFFIX)) {
			format = CompressFormat.PNG;
		} else if (filename.endsWith(CompressFormat.PNG.name())) {
			format = CompressFormat.PNG;
		} else if (filename.endsWith(JPG_SUFFIX)) {
			format = CompressFormat.JPEG;
		} else if (filename.endsWith(CompressFormat.JPEG.name())) {
			format = CompressFormat.JPEG;
		} else if (filename.endsWith(PDF_SUFFIX_LOW)) {
			isPDF = true;
		} else if (filename.endsWith(PDF_SUFFIX_UP)) {
			isPDF = true;
		} else {
			return false;
		}
		// As in the other dispatcher, PDF output always uses 72 and ignores the dpi argument.
		if (isPDF) {
			try {
				createPdfReport(allLeadElements, allLeadAmpData, bitValue,
						userInfo, extraElementList, mvSize, secondSize,
						72, ecgWaveOnly, filename);
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			Bitmap bitmap = createBitmapReport(allLeadElements, allLeadAmpData,
					bitValue, userInfo, extraElementList, mvSize, secondSize,
					dpi, ecgWaveOnly);
			return makeFile(format, bitmap, filename);
		}
	}

	/**
	 * Unlike the sample-array path, the lead data is loaded before the extra header elements are
	 * appended; prepareRender still comes last.
	 */
	private static Bitmap createBitmapReport(EcgLeadElement[] allLeadElements,
			float[] allLeadAmpData, EcgBitValue bitValue, UserInfo userInfo,
			LinkedList<Element> extraElementList, float mvSize,
			float secondSize, int dpi, boolean ecgWaveOnly) {
		EcgLayout layout = new EcgLayout();
		Paper paper = Paper.PAPER_TYPE.A4.getType();
		paper.setOrientation(1);
		paper.initByDpi(dpi);

		layout.init(paper, userInfo, bitValue, mvSize, secondSize);
		layout.initEcgData(allLeadElements, allLeadAmpData);
		if (extraElementList != null) {
			for (Element ele : extraElementList) {
				layout.addElementInHeaderLast(ele);
			}
		}
		layout.prepareRender();
		return BitmapMaker.getImage(layout, ecgWaveOnly);
	}

	/**
	 * TargetApi only suppresses the lint API-level check for this method; it adds no runtime
	 * guard.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void createPdfReport(EcgLeadElement[] allLeadElements,
			float[] allLeadAmpData, EcgBitValue bitValue, UserInfo userInfo,
			LinkedList<Element> extraElementList, float mvSize,
			float secondSize, int dpi, boolean ecgWaveOnly, String filename)
			throws FileNotFoundException, IOException {
		EcgLayout layout = new EcgLayout();
		Paper paper = Paper.PAPER_TYPE.A4.getType();
		paper.setOrientation(1);
		paper.initByDpi(dpi);
		layout.init(paper, userInfo, bitValue, mvSize, secondSize);

		layout.initEcgData(allLeadElements, allLeadAmpData);
		if (extraElementList != null) {
			for (Element ele : extraElementList) {
				layout.addElementInHeaderLast(ele);
			}
		}
		layout.prepareRender();
		BitmapMaker.getPdfData(layout, ecgWaveOnly, filename);
	}
}
