/*
 * Base for outgoing API calls: a subclass supplies the form fields through toRequest and the
 * endpoint path through getApi. The file and the header map travel with it to the poster. Headers
 * start as an empty ordered map that putHeader adds to and setHeaders replaces.
 */
package com.calnenex.osdk.network.server;

import com.calnenex.osdk.util.StringUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Set;

public abstract class Request {
	public File file;
	private LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();

	public abstract LinkedHashMap<String, String> toRequest();

	public abstract String getApi();

	public void setHeaders(LinkedHashMap<String, String> headers) {
		this.headers = headers;
	}

	public void putHeader(String key, String value) {
		headers.put(key, value);

	}

	public LinkedHashMap<String, String> getHeaders() {
		return headers;
	}

	public boolean isEmpty(String content) {
		return StringUtil.isEmptyString(content);
	}

	@Override
	public String toString() {
		// toRequest is called anew each time, so fields {a=1, b=2} format as " a,1; b,2;".
		LinkedHashMap<String, String> params = toRequest();
		Set<String> keys = params.keySet();
		StringBuilder builder = new StringBuilder();
		for (String key : keys) {
			builder.append(" " + key + "," + params.get(key) + ";");
		}
		return builder.toString();
	}

}
