package com.valbedor.protocol.connect;

/**
 * 静态值
 * 
 */
public class EcgConstant {
	/**
	 * 标准基线
	 */
	public static final short ECG_BASELINE = 2048;
}
