/*
 * Callback that receives integer heart-rate values one at a time.
 */
package com.valbedor.param.ecg;

public interface SentHeartRate {
	public void add(int value);
}
