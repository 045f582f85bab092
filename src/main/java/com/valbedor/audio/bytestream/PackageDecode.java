/*
 * Decoder used by BytePackageSplit; a null result from decode marks an undecodable packet.
 */
package com.valbedor.audio.bytestream;

public interface PackageDecode {
 public short[] decode(byte[] array, int offset) ;
 public byte getType(byte[] array, int offset)  ;
}
