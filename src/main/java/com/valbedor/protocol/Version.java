/*
 * Joins three string constants into one version text shaped code(build)-ver, which getVersion
 * returns from any instance.
 */
package com.valbedor.protocol;

public class Version {
	public static final String fileDocCode = "1.7.1" ;
	public static final String ver = "20171202" ;
	public static final String build = "0" ;
	public static final String Version = fileDocCode + "(" + build + ")-" + ver ;
	public String getVersion(){
		return Version ;
	}
}
