/*
 * Serves as the base for package encoders: subclasses write their payload through dataOutput into
 * buffer. getPackage drains the buffer and frames it with HEAD_SIGN, the id byte and a two-byte
 * length.
 */
package com.valbedor.file.packages;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class DataPackageMaker {
	byte packageId = 0;
	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	DataOutputStream dataOutput = new DataOutputStream(buffer);

	DataPackageMaker() {
	}

	public void setId(byte id) {
		packageId = id;
	}

	/**
	 * Returns null when the buffer is empty. Otherwise it copies the bytes, empties the buffer and
	 * opens a new DataOutputStream over it; closing the old one has no effect on a
	 * ByteArrayOutputStream.
	 */
	protected byte[] flushBytes() {
		synchronized (buffer) {
			if (buffer.size() == 0) {
				return null;
			}
			byte[] result = buffer.toByteArray();
			buffer.reset();
			try {
				dataOutput.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			dataOutput = new DataOutputStream(buffer);
			return result;
		}
	}

	/**
	 * Returns null when nothing was written, so empty packages are never produced.
	 */
	public byte[] getPackage() {
		ByteArrayOutputStream mbaos = new ByteArrayOutputStream();
		DataOutputStream mdos = new DataOutputStream(mbaos);
		byte[] ecgdata = flushBytes();
		if (ecgdata == null) {
			return null;
		}
		// DataPackageSplit reads this length back unsigned, so payloads up to 65535 bytes survive
		// the round trip: 40000 is written as -25536 and read back as 40000.
		short length = (short) ecgdata.length;
		try {
			mdos.write(PackageAble.HEAD_SIGN);

			mdos.writeByte(packageId);

			mdos.writeShort(length);

			mdos.write(ecgdata);

			byte[] returnpack = mbaos.toByteArray();
			return returnpack;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public byte getId(){
		return packageId;
	}
}
