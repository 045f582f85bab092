package com.quavavo.health.twelve;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The PDF, picture and XML file that ExecutorThreadUtils writes for a record.
 */
@RunWith(RobolectricTestRunner.class)
public class TwelveRecordFilesTest {

	@Test
	public void recordFilesWritten() throws Exception {
		List<int[]> frames = TwelveLeadAnalysisTest.ecg(75, 10);
		Map<String, String> param = new HashMap<String, String>();
		param.put("HeartRate", "75");
		param.put("Auto_Result", ECGData_Analyse.analyseECGDataResult(1, new int[12]));
		for (String key : new String[] { "PRInterval", "RRInterval", "QRSDuration", "QTD", "QTC", "RV5", "SV1", "RV5SV1",
				"PAxis", "QRSAxis", "TAxis", "Gain", "Speed", "FilterBase", "FilterMC", "FilterAC", "FilterLP" }) {
			param.put(key, "1");
		}
		Map<String, String> patient = new HashMap<String, String>();
		patient.put("ecg_checktime", "1700000000000");
		Map<String, Map<String, String>> ecgMap = new HashMap<String, Map<String, String>>();
		ecgMap.put("ECG_PATIENT_INFO", patient);
		ecgMap.put("ECG_ANALYSE_PARAM", param);
		Map<Integer, int[]> leads = StringUtil.praseIntData(frames);
		Context context = RuntimeEnvironment.getApplication();

		File pdf = new File(new PDFUtils2Device().savePDF(context, ecgMap, leads, 2, 0, 1));
		assertEquals("1700000000000.pdf", pdf.getName());
		String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("%PDF-1.4"));
		// the trailer points at the cross-reference table
		String start = text.substring(text.lastIndexOf("startxref") + 10, text.lastIndexOf("%%EOF")).trim();
		assertTrue(text.startsWith("xref", Integer.parseInt(start)));
		File png = new File(new HealthECGIMGUtil().creatECGDataImage(context, ecgMap, leads, true));
		assertTrue(png.length() > 0);
		String xml = new String(Files.readAllBytes(new File(FileUtil.saveToXMLFile(param,
				StringUtil.praseIntDataToString(frames))).toPath()), StandardCharsets.UTF_8);
		assertTrue(xml.contains("<HeartRate>75</HeartRate>"));
		assertTrue(xml.contains("<Lead name=\"V6\">" + frames.get(0)[11] + "," + frames.get(1)[11] + ","));
	}
}
