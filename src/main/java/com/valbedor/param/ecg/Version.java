/*
 * Holds the build's version string as a compile-time constant.
 */
package com.valbedor.param.ecg;

public class Version {
	public static final String version = "v1.2-20180824-2";	
}
