/*
 * Reads one key from a JSON object string. It returns "" for an empty key, empty content, the
 * literal "[]", a missing key, or text that is not valid JSON, and parse errors are only printed.
 */
package com.calnenex.osdk.network.service.result;

import com.calnenex.osdk.network.server.ResultParser;
import com.calnenex.osdk.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @类名 BjResultParser
 * @功能描述 接口返回解析类
 */
public class BjResultParser implements ResultParser {

	@Override
	public String getValueByKey(String key, String content) {
		String result = "";
		if (StringUtil.isEmptyString(key) || StringUtil.isEmptyString(content) || "[]".equals(content))
			return result;
		try {
			JSONObject json = new JSONObject(content);
			if (json.has(key)) {
				result = json.getString(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
