package com.valbedor.file.packages;

/**
 * Sample-rate codes are 1 to 3 and are not the Hz values themselves.
 */
public interface AccConstant {
	///////////////////采样精度//////////
	public static final byte ACC_SAMPLE_PRECISION = 0x01;
	///////////////////采样精度//////////
	
	///////////////////采样率////////////
	// 5Hz 1秒采5个数据
	public static final byte ACC_SAMPLE_RATE_5HZ = 0x01;
	// 25Hz 1秒采25个数据
	public static final byte ACC_SAMPLE_RATE_25HZ = 0x02;
	// 50Hz 1秒采50个数据
	public static final byte ACC_SAMPLE_RATE_50HZ = 0x03;
	///////////////////采样率////////////
}
