package com.quavavo.health.twelve;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Conversions of a recorded list of frames (one int[12] per 500 Hz sample, in the lead order of
 * EcgDataParser) for analysis, drawing and the XML file.
 */
public class StringUtil {
	public static final String[] LEAD_NAMES = { "I", "II", "III", "aVR", "aVL", "aVF", "V1", "V2", "V3", "V4",
			"V5", "V6" };

	/**
	 * All frames one after the other: frame f, lead l at index f * 12 + l.
	 */
	public static int[] getEcgDataINTs(List<int[]> frames) {
		int leads = frames.isEmpty() ? 0 : frames.get(0).length;
		int[] data = new int[frames.size() * leads];
		for (int f = 0; f < frames.size(); f++) {
			System.arraycopy(frames.get(f), 0, data, f * leads, leads);
		}
		return data;
	}

	/**
	 * Each lead's samples as one comma-separated string, keyed by the lead name, in lead order.
	 */
	public static Map<String, String> praseIntDataToString(List<int[]> frames) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		List<int[]> leads = FileUtil.getEcgData(frames);
		for (int l = 0; l < leads.size(); l++) {
			int[] lead = leads.get(l);
			StringBuilder sb = new StringBuilder(lead.length * 6);
			for (int i = 0; i < lead.length; i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append(lead[i]);
			}
			map.put(LEAD_NAMES[l], sb.toString());
		}
		return map;
	}

	/**
	 * Each lead's samples keyed by the lead index 0 to 11.
	 */
	public static Map<Integer, int[]> praseIntData(List<int[]> frames) {
		Map<Integer, int[]> map = new HashMap<Integer, int[]>();
		List<int[]> leads = FileUtil.getEcgData(frames);
		for (int l = 0; l < leads.size(); l++) {
			map.put(l, leads.get(l));
		}
		return map;
	}
}
