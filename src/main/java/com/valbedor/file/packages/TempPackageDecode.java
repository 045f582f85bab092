/*
 * Reads a temperature package as consecutive shorts and passes each one to the listener in order.
 * A trailing odd byte makes readShort throw after all the whole samples have been delivered.
 */
package com.valbedor.file.packages;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class TempPackageDecode {
	public static void addpack(TempDataListener t, byte[] data) {
		if (data == null || t == null) {
			return;
		}
		ByteArrayInputStream byteArrayInputStream=new ByteArrayInputStream(data);
		DataInputStream dataInputStream=new DataInputStream(byteArrayInputStream);
		short shortTmp0=0;
		
		try {
			while (dataInputStream.available() > 0) {
				shortTmp0 = dataInputStream.readShort();
				t.addTempData( shortTmp0);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
