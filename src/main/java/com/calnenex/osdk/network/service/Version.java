/*
 * Hand-maintained version labels for the library and its documentation, kept as string constants.
 */
package com.calnenex.osdk.network.service;

/**
 * 手动记录版本号
 */
public class Version {
    public final static String ver = "20150924";
    public final static String doc = "201509(na)";
}
