/*
 * Decodes ECG packages into per-sample frames and rebuilds missing leads. addpack picks the
 * channel count from the package id. It reads that many shorts per frame until the data runs out
 * and hands each frame to the listener. ecg8to12 and ecg4to8 derive four extra channels from the
 * first two, relative to base.
 */
package com.valbedor.file.packages;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class EcgPackageDecode {
	
	public static void addpack(EcgDataListener l, byte id, byte[] data) {
		if (data == null || l == null) {
			return;
		}

		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
		DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
		
		short[] out_data = null;
		int out_len = 0;
		
		// Ids 0 to 3 map to 1, 3, 8 and 4 channels; any other id returns without reading.
		switch(id) {
		case PackageId.PACKAGE_ID_ECG_1:
			out_len = 1;
			break;
		case PackageId.PACKAGE_ID_ECG_3:
			out_len = 3;
			break;
		case PackageId.PACKAGE_ID_ECG_8:
			out_len = 8;
			break;
		case PackageId.PACKAGE_ID_ECG_4:
			out_len = 4;
			break;
		default:
			return;
		}
		try {
			// A fresh array per frame lets the listener keep it. A partial frame at the end makes
			// readShort throw, which ends the loop after all the whole frames have been sent.
			while (dataInputStream.available() > 0) {
				out_data = new short[out_len];
				for (int i = 0; i < out_len; i++) {
					out_data[i] = dataInputStream.readShort();
				}
				l.addEcgData(out_data);
			}

		} catch (IOException e) {
			System.out.println("EcgPackageDecode --- addpack() IOException=" + e);
			e.printStackTrace();
		}
	}
	
	public static short[] ecg8to12(short [] data, short base) {
		short[] out = new short[12];
		int sub0 = data[0] - base;
		int sub1 = data[1] - base;
		out[0] = data[0];
		out[1] = data[1];
		
		out[6] = data[2];
		out[7] = data[3];
		out[8] = data[4];
		out[9] = data[5];
		out[10] = data[6];
		out[11] = data[7];
		
		// With base 2048, sub0=100 and sub1=200, the results are out[2]=2148, out[3]=1898,
		// out[4]=2048 and out[5]=2198; the division truncates toward zero.
		out[2] = (short)(sub1 - sub0 + base);
		out[3] = (short)((-sub0 - sub1) / 2 + base);
		out[4] = (short)(sub0 - sub1 / 2 + base); 
		out[5] = (short)(sub1 - sub0 / 2 + base);
		
		return out;
	}
	
	public static short[] ecg4to8(short[] data, short base) {
		short[] out = new short[8];
		int sub0 = data[0] - base;
		int sub1 = data[1] - base;
		
		out[0] = data[0];
		out[1] = data[1];
		
		out[6] = data[2];
		out[7] = data[3];
		
		out[2] = (short)(sub1 - sub0 + base);
		out[3] = (short)((-sub0 - sub1) / 2 + base);
		out[4] = (short)(sub0 - sub1 / 2 + base); 
		out[5] = (short)(sub1 - sub0 / 2 + base);
		
		return out;
	}
}
