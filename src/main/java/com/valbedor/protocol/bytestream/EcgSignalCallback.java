package com.valbedor.protocol.bytestream;

/**
 * ECG信号回调接口
 *
 */
public interface EcgSignalCallback {
	/**
	 * 脱落,两导联都脱落
	 * @param off
	 */
	void leadOff(boolean off);
}
