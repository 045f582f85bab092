/*
 * Cuts a received byte stream into packets laid out as 0xFF, a length byte, a type byte, data and
 * a checksum, and hands each one to a listener. split joins any bytes held from the last call with
 * the new ones, scans for 0xFF, and passes the position of the length byte to the PackageDecode
 * given at construction. An incomplete tail waits in a fixed buffer of maxLength bytes until more
 * data arrives. Bytes not used by a decoded packet are counted and reported as type -1 when the
 * next 0xFF is met, so the listener must be set before split runs.
 */
package com.valbedor.protocol.bytestream;

import android.util.Log;

import com.valbedor.protocol.connect.PackageDecode;

/**
 * 通过byte 流来获取数据包 ，注意数据包定义 
 */
public class BytePackageSplit{ 
	private  byte[] mByteBuffer = null ;
	private int mByteBufferLen = 0 ;
	
	private int mMaxLength = 0 ;
	private Object bufferBlock = new Object(); 
	
	private PackageSplitLitsener mPackageSplitLitsener ;
	private PackageDecode mPackageDecode ; 
	public BytePackageSplit(int maxLength,PackageDecode decode){
		super() ; 
		mMaxLength = maxLength ;
		mPackageDecode = decode ;
		init() ;
	}
	 
	
	public PackageSplitLitsener getmPackageSplitLitsener() {
		return mPackageSplitLitsener;
	}


	public void setmPackageSplitLitsener(PackageSplitLitsener mPackageSplitLitsener) {
		this.mPackageSplitLitsener = mPackageSplitLitsener;
	}


	 
	
	private void init(){
		synchronized(bufferBlock) {		     
	       mByteBuffer = new byte[mMaxLength];	      
	       mByteBufferLen = 0;
		}
	}
	
	public void clear(){
		synchronized(bufferBlock) {		     
			 mByteBuffer = null;	      
			 mByteBuffer = new byte[mMaxLength];
			 mByteBufferLen = 0;
		}
	}
	 
	public static final byte HEAD = (byte) 0xFF;  
	int skippedBytes = 0 ;
	 
	
	public void split(byte[] buff,int datalen){
		byte[] dataTmp = null ;
		int length = datalen;
		//合并缓冲区
		if(mByteBufferLen != 0){ // 缓存中有数据， 需要与新数据合并
			int InnerLen = length + mByteBufferLen ;
			dataTmp = new byte[InnerLen] ; // 新建一个数组， 大小是 全部的长度
			synchronized(bufferBlock) {
				//写入原来的数据
				System.arraycopy(mByteBuffer, 0, dataTmp, 0,mByteBufferLen);// 写内部数据
				System.arraycopy(buff, 0, dataTmp, mByteBufferLen,length) ; 
				
				length = InnerLen ;
				buff = dataTmp; 
				mByteBufferLen = 0 ;
			}
		}	
		if(length<=2){ // 数据不足， 写入缓存
			synchronized(bufferBlock) {
				System.arraycopy(buff, 0, mByteBuffer, 0,length); 
				mByteBufferLen = length ;
			}
			return ;
		}
		for(int i = 0; i <length; i++){
			if(buff[i] == HEAD){ // 尝试读取下一个包数据， 没有就跳出
				//skipped data
				if(skippedBytes > 0){
					// Reports the bytes dropped since the last packet before the new header is
					// handled.
					this.mPackageSplitLitsener.splitedOne(-1,new short[1],skippedBytes) ;
	            	skippedBytes = 0 ;
				}
				int tailLeft = length - i;
				if(tailLeft < 4){
					synchronized(bufferBlock) {
						System.arraycopy(buff, i, mByteBuffer, 0,tailLeft); 
						mByteBufferLen = tailLeft ;
					}
					break ;
				}	
				// tailLen is the index of the checksum byte. For FF 03 10 05 18 at i=0, packageLen
				// is 3 and tailLen is 4, so index 4 must already be present.
				int packageLen = (buff[(i+1)] & 0x00FF) ;
				int tailLen = i + packageLen + 1;
				if (tailLen >= length) {
					// 数据包不完整， 需要等待其他数据
					synchronized(bufferBlock) {
						System.arraycopy(buff, i, mByteBuffer, 0, tailLeft); 
						mByteBufferLen = tailLeft ;
					}
					break;
				}
				int type = buff[(i + 1+1)] & 0x00FF ;
				short[] values = null ;
				if(packageLen > 0 && packageLen != 255){
					//只取数据包
					values = mPackageDecode.decode(buff, i  + 1) ;
				}
				if (values != null) {
					this.mPackageSplitLitsener.splitedOne(type,values,packageLen+2) ;
					// Moves to the checksum byte so that the loop's i++ starts at the first byte
					// after the packet.
					i = tailLen + 1 - 1;
					continue;

				}else{
					// Only the header byte is counted here; the scan goes on from the next byte
					// looking for another 0xFF.
					skippedBytes ++ ;
					Log.w("BytePackageSplit", "LOST PACKAGE---  type="+type) ;
				}
				
			}else{
				skippedBytes ++ ;
			}
		}
		
			
	}

	
}
