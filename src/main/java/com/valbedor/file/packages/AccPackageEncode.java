/*
 * Appends accelerometer samples, three shorts each, to the buffer of a package with id 22.
 */
package com.valbedor.file.packages;

import java.io.IOException;

public class AccPackageEncode extends DataPackageMaker {

	public AccPackageEncode() {
		this.setId((byte) 22);
	}

	public void addAccData(short x, short y, short z) {
		synchronized (buffer) {
			try {
				dataOutput.writeShort(x);
				dataOutput.writeShort(y);
				dataOutput.writeShort(z);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
