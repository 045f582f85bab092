/*
 * Temperature sample-rate code, where the value 1 stands for 5 Hz.
 */
package com.valbedor.file.packages;

public interface TempConstant {

	byte TEMP_SAMPLE_RATE_5HZ = 1; /* 5hz */
}
