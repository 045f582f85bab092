/*
 * Appends ECG frames as consecutive shorts to a package whose id the caller chooses, such as
 * PACKAGE_ID_ECG_8. Null input is ignored, and each call flushes.
 */
package com.valbedor.file.packages;

import java.io.IOException;

public class EcgPackageEncode extends DataPackageMaker {
	public EcgPackageEncode(byte id) {
		super();
		this.setId(id);
	}
	
	public void addEcgData(short[] mShorts) {
		if (mShorts == null) {
			return;
		}
		synchronized (this.buffer) {
			try {
				int i = 0;
				for (i = 0; i < mShorts.length; i++) {
					this.dataOutput.writeShort(mShorts[i]);
				}
				dataOutput.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
