/*
 * Transport contract: posts form fields, an optional file and extra headers to a URL and returns
 * the server's reply.
 */
package com.calnenex.osdk.network.server;

import java.io.File;
import java.util.LinkedHashMap;

public interface ServerMessager {
	Response postMessageWithFile(String postUrl, LinkedHashMap<String, String> request, File file, LinkedHashMap<String, String> headers) throws Exception;
	
}
