/*
 * Declares the decoder interface that turns bytes into a tag map, and renders a tag map as text
 * with one "[key:value]" line per entry, each ending in CRLF.
 */
package com.valbedor.file;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Xml {

	interface XmlDecoder
	{
		HashMap<String,String> decode(byte[] data);
	};

	public static String getTags(HashMap<String,String> tags)
	{
		StringBuffer sb = new StringBuffer();
		Iterator<Map.Entry<String, String>> it = tags.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> tag = it.next();
			sb.append("[" + tag.getKey() + ":" + tag.getValue() + "]\r\n");
		}
		return sb.toString();
	}
}
