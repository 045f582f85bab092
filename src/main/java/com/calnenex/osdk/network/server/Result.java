/*
 * Wraps a server Response together with a ResultParser. setResponse stores a non-null response and
 * immediately calls the subclass parse, so parse can rely on getResponse being set. A null
 * response is ignored and leaves any earlier one in place. The status helpers fall back to false,
 * 0 or a placeholder text when no response has arrived.
 */
package com.calnenex.osdk.network.server;

import java.net.HttpURLConnection;

public abstract class Result {

	private ResultParser mResultParser;

	private Response mResponse;

	public Result(ResultParser resultParser) {
		this.mResultParser = resultParser;
	}

	/**
	 * 获取服务器返回的数据结果
	 */
	public void setResponse(Response response) throws Exception {
		if(null!=response){
			this.mResponse = response;
			parse();
		}
	}

	/**
	 * Delegates to the parser given at construction rather than reading the stored response.
	 */
	public String getValueByKey(String key, String defaultValue) {
		return mResultParser.getValueByKey(key, defaultValue);
	}

	public Response getResponse() {
		return this.mResponse;
	}

	public boolean isResponseOk() {
		if (null == this.mResponse)
			return false;

		return this.mResponse.responseCode == HttpURLConnection.HTTP_OK;
	}

	public int httpCode() {
		if (null == mResponse)
			return 0;
		else
			return mResponse.responseCode;
	}

	public String getResponseString() {
		if (null == mResponse)
			return "[Result null]";
		return mResponse.toString();
	}

	/**
	 * 返回结果是否是业务成功，有一些返回结果是存在response层级的
	 */
	public abstract boolean isOk();

	/**
	 * 解析从服务器返回的数据
	 */
	public abstract void parse();

	/**
	 * Treats null, the empty string and the literals [] and {} as empty; whitespace-only text such
	 * as " " does not count as empty.
	 */
	public boolean isEmpty(String response) {
		if (response == null) {
			return true;
		} else if (response.equals("") || response.equals("[]") || response.equals("{}")) {
			return true;
		}
		return false;
	}
}
