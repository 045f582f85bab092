/*
 * Holds the format's version constants: a byte code plus string forms.
 */
package com.valbedor.file;

public class Version {
	/** version code */
	public static final byte V = 1;
	public static final String fileDocCode = "1.0.4";
	public static final String version = "1";
	public static final String lastEdit="20180621T0949";
}
