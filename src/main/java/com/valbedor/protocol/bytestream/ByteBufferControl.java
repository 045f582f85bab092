/*
 * Declares a byte source that takes a listener, starts, stops and accepts received bytes through
 * read.
 */
package com.valbedor.protocol.bytestream;

public interface ByteBufferControl {
	public void setByteStreamListener(ByteStreamListener mListener) ;//设置监听
	public void start() ;//启动
	public void stop() ;//停止 
	public void read(byte[] buff,int datalen) ;//填充监听到的数据到ByteBufferControl

}
