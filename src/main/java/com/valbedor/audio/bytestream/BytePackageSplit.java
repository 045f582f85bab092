/*
 * Splits an incoming byte stream into packets that begin with the 0xFF head byte and hands each
 * one to a listener. split first prepends any bytes left over from the previous call, then scans
 * for heads, counting non-head bytes and reporting each such run just before the next head. At a
 * head it asks the PackageDecode to decode starting one byte past the head. A tail too short to
 * hold a packet is copied into the internal buffer and joined to the next input. The listener is
 * called without a null check, so it must be set before split sees data.
 */
package com.valbedor.audio.bytestream;

import android.util.Log;

public class BytePackageSplit  {
	public static final byte HEAD =(byte) 0xFF;
	/**
	 * Holds the unfinished tail of the previous input, with mByteBufferLen valid bytes;
	 * bufferBlock guards both.
	 */
	private byte[] mByteBuffer=null;
	private int mByteBufferLen=0;
	private int mMaxLength=0;
	private Object bufferBlock=new Object();
	private PackageSplitLitsener mPackageSplitLitsener;
	private PackageDecode mPackageDecode;
	public PackageSplitLitsener getmPackageSplitLitsener() {
		return mPackageSplitLitsener;
	}
	
	public void setmPackageSplitLitsener(
			PackageSplitLitsener mPackageSplitLitsener) {
		this.mPackageSplitLitsener = mPackageSplitLitsener;
	}
	public BytePackageSplit(int maxLen,PackageDecode decoder) {
		mMaxLength=maxLen;
		mPackageDecode=decoder;
		init();
	}
	
	private void init(){
		synchronized (bufferBlock) {
			mByteBuffer=new byte[mMaxLength];
			mByteBufferLen=0;
		}
	}
	/**
	 * clear
	 */
	public void clear() {
		synchronized (bufferBlock) {
			mByteBuffer=new byte[mMaxLength];
			mByteBufferLen=0;
		}
	}
	/**
	 * countErrPackNum only grows and feeds the log line; countNullData persists across calls, so a
	 * run of skipped bytes can span several inputs.
	 */
	private long countErrPackNum=0;
	private int countNullData=0;
	public void split(byte[] array,int len){
		byte[] array2;
		// Joins the saved tail and the new bytes into one array so a packet cut across two inputs
		// is still seen whole.
		if(mByteBufferLen!=0){
			int total=mByteBufferLen+len;
			array2=new byte[total];
			synchronized (bufferBlock) {
				System.arraycopy(mByteBuffer, 0, array2, 0, mByteBufferLen);
				System.arraycopy(array, 0, array2, mByteBufferLen, len);
				mByteBufferLen=0;
			}
			len=total;
		}else{
			array2=array;
		}
		// Two bytes or fewer cannot hold a packet, so the whole input is saved for the next call.
		if(len<=2){
			synchronized (bufferBlock) {
				System.arraycopy(array2, 0, mByteBuffer, 0, len);
				mByteBufferLen=len;
			}
			return ;
		}
		int iloop=0;
		while(iloop<len){
			if(array2[iloop]!=HEAD){
                countNullData++;
                iloop++;
                continue;
            }
			// Before handling a head, the skipped run is reported once as a pseudo-packet with
			// type byte 0xFF, which the int parameter receives as -1, and the run length.
			if(countNullData>0){
				mPackageSplitLitsener.splitedOne((byte)0xFF, new short[1],countNullData);
				countNullData=0;
			}
			// A packet needs four bytes counted from the head; for example a head at index 6 in a
			// 9-byte array leaves 3, so bytes 6 to 8 are saved for the next call.
			int remainder=len-iloop;
			if(remainder<4){
				synchronized (bufferBlock) {
					System.arraycopy(array2, iloop, mByteBuffer, 0, remainder);
					mByteBufferLen=remainder;
				}
				return;
			}
			int abs=iloop+2;
			if(abs+1<len){
				iloop++;
				short[] res;
				// iloop now points one past the head, and decoding starts there.
				res=mPackageDecode.decode(array2, iloop);
				if (res != null) {
                    byte type=mPackageDecode.getType(array2, iloop);
                    mPackageSplitLitsener.splitedOne(type, res,4);
                    // Skips the head and the three bytes after it: a head at 10 decodes from 11
                    // and scanning resumes at 14.
                    iloop=abs+2;
                }else{
                    // undecodable package: resynchronize one byte after the head
                    countNullData++;
                    countErrPackNum++;
                    Log.w("BytePackageSplit", "LOST PACKAGE---  type=-1,countErrPackNum="+countErrPackNum);
                }
			}else{
				synchronized (bufferBlock) {
					System.arraycopy(array2, iloop, mByteBuffer, 0, remainder);
					mByteBufferLen=remainder;
				}
                return;
			}
		}
	}

}
