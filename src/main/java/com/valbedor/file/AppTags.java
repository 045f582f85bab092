/*
 * Encodes a string tag map to XML bytes through XmlTagMaker, or logs its tag text at verbose
 * level.
 */
package com.valbedor.file;

import android.util.Log;

import java.util.HashMap;

public class AppTags {

	public static  byte[] getFileExtXml( HashMap<String,String> tags ){
		return XmlTagMaker.xmlPullEncoder(tags);
	}
	
	public static void print(HashMap<String,String> tags ){
		Log.v(AppTags.class.getSimpleName(), Xml.getTags(tags));
	}
}
