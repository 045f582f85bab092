/*
 * Packs a device SN into four bytes and builds three-byte command packages made of a 0xFF marker,
 * a command code and one value byte; getAskSnCommand maps an SN byte index to its read request.
 */
package com.valbedor.audio.protocol;

public class ByteEncode {

	/**
	 * 
	 * @param type
	 *            4bit,设备类型
	 * @param year
	 *            出产时间，年，取后两位
	 * @param month
	 *            4bit，出产时间，月，
	 * @param num
	 *            14bit数据，出产流水号
	 * @return
	 */
	public static byte[] getSn(int type, int year, int month, int num) {
		byte[] bytes = new byte[4];
		int y0 = year % 100;
		int yi = y0 / 10;// 10位
		int yf = y0 % 10;// 1位

		// For type 1, year 2013, month 6 and num 10050, the bytes are 0x11, 0x36, 78 and 66; num
		// keeps only its low 14 bits, 7 per byte.
		int i = ((type & 0xf) << 4) | (yi & 0xf);
		int f = ((yf & 0xf) << 4) | (month & 0xf);
		int b = (num >> 7) & 0x7f;
		int c = (num) & 0x7f;
		bytes[0] = (byte) i;
		bytes[1] = (byte) f;
		bytes[2] = (byte) b;
		bytes[3] = (byte) c;
		return bytes;
	}

	public static byte[] getSentPackage(byte communcate,byte value) {
		byte[] command = new byte[3];
		byte localCmd = (byte) 0xff;
		command[0] = localCmd;
		command[1] = communcate;
		command[2] = value;
		return command;

	}
	
	/**
	 * 根据序号返回读取对应sn的指令
	 */
	public static byte[] getAskSnCommand(int n){
		// Any n outside 0..3 returns null.
		byte[] command = null;
		switch (n) {
		case 0:
			command = ToDevice.READ_SN0;
			break;
		case 1:
			command = ToDevice.READ_SN1;
			break;
		case 2:
			command = ToDevice.READ_SN2;
			break;
		case 3:
			command = ToDevice.READ_SN3;
			break;
		}
		return command;
	}

	
	
}
