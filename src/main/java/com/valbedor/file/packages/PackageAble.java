/*
 * Packs ints into pairs of 15-bit shorts with clear top bits, joins them back, and sign-extends
 * 30-bit values.
 */
package com.valbedor.file.packages;

public class PackageAble {
	public static final byte SIGN = (byte) (0xFF);
	public static final byte[] HEAD_SIGN = { SIGN, SIGN };

	/**
	 * 将 int 拆成高、低两个 15 位的 short，每个 short 的最高位为 0
	 */
	public static short[] intTo2Short(int v) {
		// Bits above 30 are lost, so short2int(intTo2Short(v)) returns v only for 0 to 2^30-1.
		short high_16bitshort = (short) (v >> 15);
		short low_15bitshort = (short) (v);

		high_16bitshort = (short) (high_16bitshort & 0x7fff);
		low_15bitshort = (short) (low_15bitshort & 0x7fff);

		short[] ret = { high_16bitshort, low_15bitshort };
		return ret;
	}
	
	public static int complement30bit(int v){
		int v0 = v & 0x3fffffff;
		
		// Bit 29 is the sign bit, so 0x3FFFFFFF gives -1.
		if((v0 & 0x20000000) == 0x20000000){
			return -((~v0 + 1) & 0x1fffffff);
		}
		
		return v0;
	}

	public static int short2int(short high_16bitshort, short low_15bitshort) {
		high_16bitshort = (short) (high_16bitshort & 0x7fff);
		low_15bitshort = (short) (low_15bitshort & 0x7fff);
		return (high_16bitshort << 15) | (low_15bitshort);

	}

}
