/*
 * Sends a Request through the given ServerMessager and hands a non-null reply to the Result, which
 * parses it. With no Result the reply is only logged.
 */
package com.calnenex.osdk.network.server;

import android.util.Log;

public class ServiceHelper {
	ServerMessager messager;

	public ServiceHelper(ServerMessager messager) {
		this.messager = messager;
	}

	public void postMessage(String postUrl, Request request, Result result) throws Exception {
		Response response = messager.postMessageWithFile(postUrl, request.toRequest(),
				request.file, request.getHeaders());
		// A null reply leaves the Result untouched.
		if (null != response) {
			if (null != result) {
				result.setResponse(response);
			} else {
				Log.d("ServiceHelper", response.toString());
			}
		}
	}
}
