package com.valbedor.protocol.connect;

/**
 * Turns length bytes of a received buffer into the values it carries.
 */
public interface PackageDecode {
	/**
	 * 从bytes中解析需要的数据
	 * @param bytes
	 * @param length
	 * @return
	 */
	public short[] decode(byte[] bytes, int length);
}
