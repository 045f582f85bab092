package com.calnenex.usbserial;

/**
 * USB串口读到的字节流
 */
public interface UsbByteStreamListener {
	/**
	 * @param data   读缓冲，只有前 length 个字节有效，返回后会被复用
	 * @param length 有效字节数，读超时时为0
	 */
	void input(byte[] data, int length);
}
