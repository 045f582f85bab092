/*
 * Maps short tag codes to display labels. The constants name each code, and a static block copies
 * the code/label pairs into a lookup map when the class loads.
 */
package com.valbedor.file;

import java.util.HashMap;

public class Tags {

	public static final String MANUFACTURER = "T01";
	public static final String MODEL = "T02";
	public static final String OS_NAME = "T03";
	public static final String OS_VER = "T04";
	public static final String APP_NAME = "T05";
	public static final String APP_VER = "T06";
	public static final String ECG_LIB = "T07";
	
	final static String[][] tagPairs = new String[][]
	{
		{MANUFACTURER,"制造商"},
		{MODEL,"型号"},
		{OS_NAME,"操作系统"},
		{OS_VER,"操作系统版本号"},
		{APP_NAME,"客户端类型"},
		{APP_VER,"客户端版本号"},
		{ECG_LIB,"ECG_LIB"}
	};
	
	static HashMap<String,String> tagValues = new HashMap<String, String>();
	static
	{
		for(String[] v:tagPairs)
		{
			tagValues.put(v[0], v[1]);
		}
	}
	
	/**
	 * Returns null for any code that is not among the pairs.
	 */
	public static String getTag(String pid)
	{
		return tagValues.get(pid);
	}

	
	
	
	
}
