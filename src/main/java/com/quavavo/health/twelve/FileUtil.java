package com.quavavo.health.twelve;

import android.os.Environment;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Frame conversion for the live display and the XML data file of a record.
 */
public class FileUtil {
	/** Files of a record go to ECGDATA/XML, ECGDATA/PDF and ECGDATA/IMG on the external storage. */
	public static final String ROOT_DIR = "ECGDATA";

	/**
	 * Turns frames (one int[12] per sample) into one array per lead, in lead order.
	 */
	public static List<int[]> getEcgData(List<int[]> frames) {
		int leads = frames.isEmpty() ? 12 : frames.get(0).length;
		List<int[]> list = new ArrayList<int[]>(leads);
		for (int l = 0; l < leads; l++) {
			int[] lead = new int[frames.size()];
			for (int f = 0; f < lead.length; f++) {
				lead[f] = frames.get(f)[l];
			}
			list.add(lead);
		}
		return list;
	}

	/** ECGDATA/&lt;name&gt; on the external storage, created when missing. */
	static File getDir(String name) {
		File dir = new File(new File(Environment.getExternalStorageDirectory(), ROOT_DIR), name);
		dir.mkdirs();
		return dir;
	}

	/**
	 * Writes ECGDATA/XML/&lt;millis&gt;.xml: the analysis values, one element per key, then the
	 * samples of each lead (500 Hz, 10485.76 per mV) as comma-separated text.
	 *
	 * @return the file's path, or null when it could not be written
	 */
	public static String saveToXMLFile(Map<String, String> analyseParam, Map<String, String> leadData) {
		File file = new File(getDir("XML"), System.currentTimeMillis() + ".xml");
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(out, "UTF-8");
			xml.startDocument("UTF-8", true);
			xml.startTag(null, "ECG");
			xml.attribute(null, "SampleRate", "500");
			xml.startTag(null, "AnalyseParam");
			for (Map.Entry<String, String> e : analyseParam.entrySet()) {
				xml.startTag(null, e.getKey());
				xml.text(e.getValue() == null ? "" : e.getValue());
				xml.endTag(null, e.getKey());
			}
			xml.endTag(null, "AnalyseParam");
			xml.startTag(null, "LeadData");
			for (Map.Entry<String, String> e : leadData.entrySet()) {
				xml.startTag(null, "Lead");
				xml.attribute(null, "name", e.getKey());
				xml.text(e.getValue());
				xml.endTag(null, "Lead");
			}
			xml.endTag(null, "LeadData");
			xml.endTag(null, "ECG");
			xml.endDocument();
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
}
