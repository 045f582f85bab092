/*
 * Converts a string map to and from XML bytes using Android's pull serializer and parser. Encoding
 * writes one element per entry, named by the key and holding the value as text. Decoding walks the
 * parser events and stores each start tag's text under the tag name. The static decoder exposes
 * the decode path through the Xml.XmlDecoder interface and returns null if reading fails with an
 * IOException.
 */
package com.valbedor.file;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class XmlTagMaker {

	static final Xml.XmlDecoder decoder = new Xml.XmlDecoder() {
		@Override
		public HashMap<String, String> decode(byte[] data) {
			try {
				return xmlPullDecode(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	};

	static public Xml.XmlDecoder getXmlDecoder() {
		return decoder;
	}

	public static byte[] xmlPullEncoder(HashMap<String, String> tags) {
		try {
			XmlSerializer xmlSerializer = android.util.Xml.newSerializer();// 获取xml生成器
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			xmlSerializer.setOutput(outputStream, "utf-8");// 设置输出流和编码
			xmlSerializer.startDocument("utf-8", true);// 开始文档，standalone为true

			Iterator<Map.Entry<String, String>> it = tags.entrySet().iterator();
			while (it.hasNext()) {

				Map.Entry<String, String> en = it.next();
				String k = en.getKey();
				String v = en.getValue();

				xmlSerializer.startTag(null, k);// null表示不定义命名空间
				xmlSerializer.text(v);
				xmlSerializer.endTag(null, k);
			}

			xmlSerializer.endDocument();// 结束文档
			// Any serializer error is printed, and the method then returns null rather than
			// partial bytes.
			return outputStream.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static HashMap<String, String> xmlPullDecode(byte[] bytes)
			throws IOException 
	{
		XmlPullParser pullParser = android.util.Xml.newPullParser();// 获取xml解析器
		HashMap<String, String> result = new HashMap<String, String>();
		try {
			// Setup and event errors are printed rather than thrown; if the first event read
			// fails, eventType stays 0, which equals START_DOCUMENT, so the loop still starts.
			pullParser.setInput(new ByteArrayInputStream(bytes), "UTF-8"); // 为xml设置要解析的xml数据
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		}
		int eventType = 0;
		try {
			eventType = pullParser.getEventType();
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		}

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				Log.i(XmlTagMaker.class.getSimpleName(),
						"xmlPullDecode --- START_DOCUMENT");
				break;

			case XmlPullParser.START_TAG:
				Log.i(XmlTagMaker.class.getSimpleName(),
						"xmlPullDecode --- START_TAG");
				String tag = pullParser.getName();
				Log.i(XmlTagMaker.class.getSimpleName(), "xmlPullDecode --- tag:"
						+ tag);

				String content = null;
				try {
					// nextText reads the element's text and moves to its end tag; if it throws,
					// content stays null and the tag is not stored.
					content = pullParser.nextText();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
				Log.i(XmlTagMaker.class.getSimpleName(),
						"xmlPullDecode --- content:" + content);
				if (content != null) {
					// A repeated tag name keeps the value of its last occurrence.
					result.put(tag, content);
				}

				break;

			case XmlPullParser.END_TAG:
				break;

			default:
				break;
			}
			try {
				eventType = pullParser.next();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				// Forcing END_DOCUMENT ends the loop on a parse error, and the tags gathered so
				// far are returned.
				eventType = XmlPullParser.END_DOCUMENT;
			}
		}
		return result;
	}

}
