/*
 * Receives each split packet with its type, samples and length.
 */
package com.valbedor.protocol.bytestream;

public interface PackageSplitLitsener {
	public void splitedOne(int type, short[] data, int length);
	public void stop();
}
