package com.calnenex.osdk.ecgbrowser;

/**
 * 版本信息: ver 为日期形式的版本, code 为版本号
 */
public class Version {
	/**
	 * Compile-time constants, so they are inlined into the classes that read them.
	 */
	public final static String ver = "20151202";
	public final static String code = "1.1";
}
