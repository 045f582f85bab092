/*
 * Splits an accelerometer payload into 6-byte samples of three big-endian shorts (x, y, z) and
 * passes each one to the listener as it is read.
 */
package com.valbedor.file.packages;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class AccPackageDecode {

	public static void addpack(AccDataListener listener, byte[] packdata) {
		if (packdata != null && listener != null) {
			ByteArrayInputStream bai = new ByteArrayInputStream(packdata);
			DataInputStream dis = new DataInputStream(bai);
			try {
				// Fewer than six trailing bytes raise EOFException, which is printed; samples read
				// before that have already been delivered.
				while (dis.available() > 0) {
					listener.addAccData(dis.readShort(), dis.readShort(), dis.readShort());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
