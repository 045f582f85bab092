/*
 * Callback that receives each decoded ECG frame, one short per channel.
 */
package com.valbedor.file.packages;

public interface EcgDataListener {
	void addEcgData(short[] data);
}
