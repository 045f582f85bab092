/*
 * Decodes a tag-value ECG analysis payload into a single EcgAnalysisResultFileData and passes it
 * to the listener once the whole payload has been read.
 */
package com.valbedor.file.packages;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class EcgAnalysisResultPackageDecode {
	// ... 对EcgAnalysisResultData的packdata的解析....

	public static void addpack(EcgAnalysisResultListener listener,
			byte[] packdata) {
		// A null payload or a null listener does nothing.
		if (packdata != null && listener != null) {

			ByteArrayInputStream bai = new ByteArrayInputStream(packdata);
			DataInputStream dis = new DataInputStream(bai);

			try {
				// One record is built per call; fields whose tags are absent keep 0.
				EcgAnalysisResultFileData ecgdata = new EcgAnalysisResultFileData();
				// Each pass reads a tag byte and then a value whose width depends on the tag. Tags
				// 3, 24 and 36 take one byte, tags 0 and 34 take four, and every other handled tag
				// takes two.
				while (dis.available() > 0) {
					byte type = dis.readByte();
					switch (type) {
					case 0:
						// The two shorts are joined by short2int and the result is passed through
						// complement30bit.
						ecgdata.rPositionPoint = PackageAble
								.complement30bit(PackageAble.short2int(
										dis.readShort(), dis.readShort()));
						break;

					case 1:
						ecgdata.heartRate = dis.readShort();
						break;
					case 2:
						ecgdata.rr = dis.readShort();
						break;
					case 3:
						// Stored in a short from a signed byte, so byte values above 127 come out
						// negative.
						ecgdata.rType = dis.readByte();
						break;

					case 24:
						ecgdata.rhythm = dis.readByte();
						break;
					case 36:
						ecgdata.afState = dis.readByte();
						break;

					case 6:
						ecgdata.rAmplitude = dis.readShort();
						break;
					case 11:
						ecgdata.pAmplitude = dis.readShort();
						break;
					case 12:
						ecgdata.qAmplitude = dis.readShort();
						break;
					case 13:
						ecgdata.sAmplitude = dis.readShort();
						break;
					case 14:
						ecgdata.tAmplitude = dis.readShort();
						break;

					case 8:
						ecgdata.stAmplitude = dis.readShort();
						break;

					case 15:
						ecgdata.Ptop_Rtop_Intv = dis.readShort();
						break;
					case 16:
						ecgdata.Qtop_Rtop_Intv = dis.readShort();
						break;
					case 17:
						ecgdata.Rtop_Stop_Intv = dis.readShort();
						break;
					case 18:
						ecgdata.Rtop_Ttop_Intv = dis.readShort();
						break;
					case 19:
						ecgdata.Pstart_Rtop_Intv = dis.readShort();
						break;
					case 20:
						ecgdata.Qstart_Rtop_Intv = dis.readShort();
						break;
					case 21:
						ecgdata.Rtop_Send_Intv = dis.readShort();
						break;
					case 22:
						ecgdata.Rtop_Tend_Intv = dis.readShort();
						break;

					case 32:
						ecgdata.QRS_Intv_ms = dis.readShort();
						break;
					case 33:
						ecgdata.PR_Intv = dis.readShort();
						break;
					case 34:
						ecgdata.rPositionMs = PackageAble
								.complement30bit(PackageAble.short2int(
										dis.readShort(), dis.readShort()));
						break;

					// An unknown tag consumes only its tag byte, so its value bytes are then read
					// as tags.
					default:
						break;
					}

				}
				// Reached only if no IOException occurs. A truncated value prints the error and
				// the record is dropped.
				listener.addEcgAnalysisResultData(ecgdata);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
