/*
 * Callback that receives decoded temperature samples, one short per call.
 */
package com.valbedor.file.packages;

public interface TempDataListener {
	void addTempData(short data);
}
