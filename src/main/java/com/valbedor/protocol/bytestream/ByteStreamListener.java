package com.valbedor.protocol.bytestream;

/**
 * Implementations must read only the first bytes entries of buffer, because the rest is not
 * received data.
 */
public interface ByteStreamListener {
	/**
	 * 输入数据
	 * @param buffer 缓冲区空间
	 * @param bytes 接收到的有效字节长度
	 */
	public void input(byte[] buffer,int bytes) ;
}
