/*
 * Receives a chunk of bytes, of which the first len are valid.
 */
package com.valbedor.audio.bytestream;

/**
 * byte流数据监听器
 */
public interface ByteStreamListener {
	 public void input(byte[] array, int len);
}
