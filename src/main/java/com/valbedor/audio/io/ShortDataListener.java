/*
 * Callback that receives a single short value through addValue.
 */
package com.valbedor.audio.io;

public interface ShortDataListener {
	void addValue(short data);
}
