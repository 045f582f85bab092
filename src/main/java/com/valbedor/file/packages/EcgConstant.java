package com.valbedor.file.packages;

/**
 * 数据常量
 * 
 */
public interface EcgConstant {

	byte ECG_SAMPLE_RATE_100HZ = 0; /* 100hz */

	byte ECG_SAMPLE_RATE_128HZ = 1; /* 128hz */

	byte ECG_SAMPLE_RATE_200HZ = 2; /* 200hz */
	
	byte ECG_SAMPLE_RATE_256HZ = 3; /* 256hz */
	
	byte ECG_SAMPLE_RATE_500HZ = 4; /* 500hz */
	
	byte ECG_SAMPLE_RATE_512HZ = 5; /* 512hz */
	
	
	byte ECG_SAMPLE_GAIN = 1;/* 放大倍数 */

	byte ECG_SAMPLE_PRECISION = 12;/* 分辨率 */

	byte ECG_SAMPLE_VOLTAGE = 3;/* 内部电压 */
}
