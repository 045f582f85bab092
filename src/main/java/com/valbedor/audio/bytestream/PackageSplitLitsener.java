/*
 * Receives each split packet, or a skipped-byte run reported with type -1.
 */
package com.valbedor.audio.bytestream;

public interface PackageSplitLitsener {
	public void stop();
	public void splitedOne(int type,short[] package4bytes,int PackageLen);
}
