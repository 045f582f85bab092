package com.quavavo.health.twelve;

import com.selbetor.ecg.jni.analyse.EcgAnalyse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the rhythm type and the ecgResult flags of EcgAnalyse into the words of the report.
 */
public class ECGData_Analyse {
	public static final String KEY_CLASS = "classfly";
	public static final String KEY_RESULT = "result";

	/** Text of each ecgResult member other than rate and rhythm, in member order. */
	private static final String[] FINDINGS = { null, null, null, "早搏", "一度房室传导阻滞", "PR间期缩短", "QRS波群增宽",
			"QT间期延长", "电轴左偏", "电轴右偏", "左心室高电压", "起搏心律" };

	/**
	 * @param type      EcgAnalyse.typeEcg
	 * @param ecgResult EcgAnalyse.ecgResult
	 * @return JSON with the classification under "classfly" and the findings under "result"
	 */
	public static String analyseECGDataResult(int type, int[] ecgResult) {
		String classfly;
		StringBuilder result = new StringBuilder();
		boolean fast = ecgResult[EcgAnalyse.RESULT_TACHYCARDIA] == 1;
		boolean slow = ecgResult[EcgAnalyse.RESULT_BRADYCARDIA] == 1;
		boolean irregular = ecgResult[EcgAnalyse.RESULT_IRREGULAR] == 1;
		if (type == EcgAnalyse.TYPE_NONE) {
			classfly = "无法分析";
			result.append("未检出足够的心搏，请重新测量");
		} else {
			if (type == EcgAnalyse.TYPE_SINUS) {
				result.append(fast ? "窦性心动过速" : slow ? "窦性心动过缓" : irregular ? "窦性心律不齐" : "窦性心律");
			} else {
				result.append(type == EcgAnalyse.TYPE_NO_P_IRREGULAR ? "心房颤动可能" : "非窦性心律");
				if (fast) {
					result.append("；心动过速");
				} else if (slow) {
					result.append("；心动过缓");
				}
			}
			boolean normal = type == EcgAnalyse.TYPE_SINUS && !fast && !slow && !irregular;
			for (int i = 0; i < FINDINGS.length; i++) {
				if (FINDINGS[i] != null && ecgResult[i] == 1) {
					result.append("；").append(FINDINGS[i]);
					normal = false;
				}
			}
			classfly = normal ? "正常心电图" : "异常心电图";
		}
		JSONObject json = new JSONObject();
		try {
			json.put(KEY_CLASS, classfly);
			json.put(KEY_RESULT, result.toString());
		} catch (JSONException e) {
		}
		return json.toString();
	}
}
