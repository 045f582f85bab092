/*
 * Decodes sampled line voltages into bytes and serves them through a non-blocking InputStream.
 * addVoltageArray walks the samples in pairs. In the synchronize state it waits for ten
 * consecutive low-to-high pairs. In the read state it decodes 20-sample frames: a high-to-low
 * start pair, eight data pairs with the least significant bit first, and a low-to-high stop pair.
 * Each decoded byte goes into a ring buffer that read() drains separately. A tail of fewer than 20
 * samples is carried into the next call, and the listener hears each change of sync status.
 */
package com.valbedor.audio.uart;

import android.util.Log;

import com.valbedor.audio.io.AudioData;
import com.valbedor.audio.io.RingBuffer;

import java.io.IOException;
import java.io.InputStream;

public class UartInputStream extends InputStream implements IoVoltageInput {

	public interface StateListener{

		void onChanged(boolean isConnected);
	}

	private boolean logSyn = false;
	private boolean logRead = false;

	private StateListener mStateListener;

	public StateListener getmStateListener() {
		return mStateListener;
	}

	public void setmStateListener(StateListener mStateListener) {
		this.mStateListener = mStateListener;
	}

	/**
	 * Decoded bytes; addByte fills it and read() consumes it through mRingBufferReadPoint and
	 * mLastIndex.
	 */
	private RingBuffer mRingBuffer = new RingBuffer(2048);//2k

	private int mRingBufferReadPoint = 0;

	/**
	 * Index of the last entry returned; a lower index at the read point means nothing new has
	 * arrived.
	 */
	private long mLastIndex= 0 ;
	
	private UartIo.State mState = UartIo.State.STATE_SYNCHRONIZE;

	/**
	 * Guards the carry-over buffer and keepBitsNum.
	 */
	private Object bufferBlock = new Object();
	
	// keep last buffer cause we need loop 20;
	private boolean[] buffer = null;
	
	/**
	 * Count of samples carried over at the start of buffer; whenever it is set it is below 20.
	 */
	private int keepBitsNum = 0;
	
	/**
	 * Pairs skipped in the read state before any frame start; reaching ten drops sync.
	 */
	private int countFindDataJump = 0;
	
	/**
	 * Set once a frame start is seen after sync; from then on any pair that is not a frame start
	 * drops sync.
	 */
	private boolean readFirstData = false;

	public UartInputStream(int buffer){
		this.buffer = new boolean[buffer];
	}
	/**
	 * Sync status last reported, so that the listener hears only changes.
	 */
	private boolean mSynOk = false;

	/**
	 * Moves reading to the slot the ring buffer reports as last and takes its index, so older
	 * queued bytes are skipped; if that slot is empty, nothing changes.
	 */
	public void startFromLast() {

		int last = mRingBuffer.getLastPoint();
		AudioData data = mRingBuffer.readData(last);
		if (data == null) {
			return;
		}
		mLastIndex = data.index;
		mRingBufferReadPoint = last;
	}

	@Override
	public int read() throws IOException {

		// Never waits: an empty slot, or one older than mLastIndex, returns -1.
		AudioData d = mRingBuffer.readData(mRingBufferReadPoint);
		if (d == null) {
			return -1;
		}
		if (d.index >= mLastIndex) {
			mLastIndex = d.index;
			mRingBufferReadPoint++;
			if (mRingBufferReadPoint >= mRingBuffer.getSize()) {
				mRingBufferReadPoint = 0;
			}

			// Masking keeps the result in 0..255, so a stored -1 reads as 255 and is not taken for
			// end of stream.
			return ((Byte) d.data).byteValue() & 0xFF;

		} else {
			return -1;
		}

	}

	@Override
	public void addVoltageArray(boolean[] voltages){

		if (null == voltages) {

			return;
		}

		int len = voltages.length;

		// Prepends the carried samples; for example, 7 kept plus 100 new gives a 107-sample array
		// that starts with the old 7.
		if (keepBitsNum != 0) {

			len += keepBitsNum;
			boolean[] buf = new boolean[len];
			synchronized (bufferBlock) {

				System.arraycopy(buffer, 0, buf, 0, keepBitsNum);
				System.arraycopy(voltages, 0, buf, keepBitsNum, voltages.length);

				keepBitsNum = 0;
				voltages = buf;
			}

		}

		// Every check needs a 20-sample window, so a shorter batch is only stored.
		if (len < UartIo.SYNCHRONIZE_BIT_NUM * 2) {

			synchronized (bufferBlock) {
				keepBitsNum = len;
				System.arraycopy(voltages, 0, buffer, 0, keepBitsNum);

				return;
			}
		}


		int countDataPoint = 0;
		while (countDataPoint < len) {

			int resiLen = len - countDataPoint;
			// The tail that cannot fill a window is kept, and decoding resumes there on the next
			// call.
			if (resiLen < UartIo.SYNCHRONIZE_BIT_NUM * 2) {

				synchronized (bufferBlock) {
					keepBitsNum = resiLen;
					System.arraycopy(voltages, countDataPoint, buffer, 0, keepBitsNum);

					return;
				}
			}

			if (this.mState == UartIo.State.STATE_SYNCHRONIZE) {

				// On a miss the window slides one sample, which tries the other pair alignment.
				boolean findhead = this.isSynHead(voltages[countDataPoint], voltages[countDataPoint + 1]);
				if (logSyn) {
					Log.i(getClass().getSimpleName(), "addVoltageArray--------   STATE_SYNCHRONIZE   findhead="
							+ findhead + ",countDataPoint=" + countDataPoint);
				}
				if (findhead) {
					//开始同步
					int head_num = 1;
					boolean end = false;
					for (; head_num < UartIo.SYNCHRONIZE_BIT_NUM && !end;) {
						int bitState = UartIo.bitState(voltages[countDataPoint + head_num * 2], voltages[countDataPoint + head_num * 2 + 1]);
						if (bitState == 1) {
							head_num++;
							if (countDataPoint + head_num * 2 > len) {
								end = true;
							}
						} else {
							end = true;
						}
					}
					// Resumes at the pair that broke the run; for example, four good pairs advance
					// the position by 8 samples.
					countDataPoint += 2 * head_num;
					if (head_num >= UartIo.SYNCHRONIZE_BIT_NUM) {
						mState = UartIo.State.STATE_READ;

						onStateChanged(true);
					}
				} else {
					countDataPoint += 1;
				}
			} else if (this.mState == UartIo.State.STATE_READ) {
				boolean findhead = this.isDataHead(voltages[countDataPoint], voltages[countDataPoint + 1]);
				if (logRead) {

				Log.i(getClass().getSimpleName(), "addVoltageArray--------   STATE_READ   findhead=" + findhead
						+ ",countDataPoint=" + countDataPoint);
				}
				if (findhead) {
					// 开始真正的数据读取
				
					readFirstData = true;
					int dataPointer = countDataPoint;
					// s is the weight of the next bit; for example, pair codes 1,2,1,2,2,2,2,2
					// give 1+4=5.
					int s = 1;// default bit 0;
					int b = 0;
					boolean fail = false;
					for (int i = 0; i < 8 && !fail; i++) {

						dataPointer += 2;
						int bitState = UartIo.bitState(voltages[dataPointer], voltages[dataPointer + 1]);
						// Codes 0 and 3 have no transition, so they are not bits and abort the
						// frame.
						switch (bitState) {
						case 0:

							fail = true;
							break;
						case 1:

							b += s;
							s <<= 1;

							break;
						case 2:
							s <<= 1;
							break;
						case 3:
							fail = true;
							break;
						}
					}
					if (fail) {

						state2FindSynHead();
					} else {

						// The stop pair must be low-to-high, or the byte is dropped and sync is
						// searched again.
						dataPointer += 2;
						// out put byte;
						if (isSynHead(voltages[dataPointer], voltages[dataPointer + 1])) {

							addByte((byte) b);
						} else {

							state2FindSynHead();
						}
					}

					// Advances a whole frame even on failure, so the new sync search starts 20
					// samples on.
					countDataPoint += 10 * 2;
				} else {
					// Drops sync without advancing, so this same position is rechecked as a
					// preamble.
					if (readFirstData) {
						state2FindSynHead();
					}else {
						countDataPoint += 2;
						countFindDataJump++;
						if(countFindDataJump>=UartIo.SYNCHRONIZE_BIT_NUM){

							state2FindSynHead();
						}
					}
				}
			
			}

		}


	}

    private void state2FindSynHead() {
		mState = UartIo.State.STATE_SYNCHRONIZE;
		readFirstData = false;
		countFindDataJump = 0;
		if (logSyn) {
			Log.i(getClass().getSimpleName(), "同步--------------");
		}
		onStateChanged(false);
	}
    
    @Override
    public void close() throws IOException {
    	
    	super.close();
    	// Also drops decoded bytes and carried samples; mSynOk is reset without notifying the
    	// listener.
    	mRingBufferReadPoint = 0;
    	mLastIndex = 0;
    	mRingBuffer.clear();
    	synchronized (bufferBlock) {
    		mState = UartIo.State.STATE_SYNCHRONIZE;
    		keepBitsNum = 0;
    		countFindDataJump = 0;
    		readFirstData = false;
    		mSynOk = false;
    	}
    	
    }
    
    private void onStateChanged(boolean newState){
    	if (null != mStateListener) {
    		// A listener set after sync was reached is not told about that state, because mSynOk
    		// is updated even when no listener is set.
    		if (mSynOk != newState) {
    			mStateListener.onChanged(newState);
    		}
    	}
    	//  set new synok state 
    	mSynOk = newState;
    }
    

	private void addByte(byte b) {
		
		mRingBuffer.addData(b);
	}

	private boolean isSynHead(boolean s1, boolean s2) {
		
		if (s1 == UartIo.VOLTAGE_HIGH) {
			return false;
		}
		
		int bitState = UartIo.bitState(s1, s2);
		
		return bitState == 1;
	}

	private boolean isDataHead(boolean s1, boolean s2) {
		
		if (s1 != UartIo.VOLTAGE_HIGH) {
			return false;
		}

		return UartIo.bitState(s1, s2) == 2;
	}


	@Override
	public int available() throws IOException {
		// Always 0, even when bytes are waiting; data is found only by calling read() and checking
		// for -1.
		return 0;
	}

}
