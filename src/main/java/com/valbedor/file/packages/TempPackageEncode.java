/*
 * Appends temperature samples, one short each, to a PACKAGE_ID_TEMPERATURE package under the
 * buffer lock, in the layout TempPackageDecode reads.
 */
package com.valbedor.file.packages;

import java.io.IOException;

public class TempPackageEncode extends DataPackageMaker {
	public TempPackageEncode() {
		super();
		this.setId(PackageId.PACKAGE_ID_TEMPERATURE);
	}
	public void addTempData(short tempData) {
		synchronized (this.buffer) {
			try {
		          dataOutput.writeShort(tempData);

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
