package com.quavavo.health.twelve;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the JSON made by ECGData_Analyse.analyseECGDataResult.
 */
public class ECGDataUtil {

	/** The findings, or "" when the JSON cannot be read. */
	public static String getResuByJson(String json) {
		return get(json, ECGData_Analyse.KEY_RESULT);
	}

	/** The classification, or "" when the JSON cannot be read. */
	public static String getClassByJson(String json) {
		return get(json, ECGData_Analyse.KEY_CLASS);
	}

	private static String get(String json, String key) {
		try {
			return new JSONObject(json).optString(key);
		} catch (JSONException e) {
			return "";
		}
	}
}
