/*
 * Plain holder for one HTTP exchange: the requested URL, the status code and the body text, all
 * filled in by the poster.
 */
package com.calnenex.osdk.network.server;

/**
 * 服务器返回的消息内容
 */
public class Response {
	/**
	 * 消息请求URL
	 */
	public String RequestURL;
	/**
	 * 服务器返回的Http Code
	 */
	public int responseCode;
	/**
	 * 服务器返回的消息内容
	 */
	public String responseString;

	@Override
	public String toString() {
		return "[Response responseCode:" + this.responseCode + ",responseString:" + this.responseString + "]";
	}

}
