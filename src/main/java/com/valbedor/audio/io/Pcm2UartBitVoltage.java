/*
 * Decodes recorded PCM into bits by measuring how long the signal stays on one side of zero.
 * addPcm copies chunks into the pcmBuffer ring. readAll calls update, which takes at most one new
 * chunk and feeds each sample to countVoltage to build runs of equal level in bitVols. decodeBits
 * then turns valid runs into one or two bits each in bitQueue, which readAll drains.
 * setVoltageHigh picks whether positive samples mean true; updateBuffer and updateBuffer2th first
 * regroup samples into 1200-sample frames in frameBuffer.
 */
package com.valbedor.audio.io;

import android.text.format.Time;

import com.valbedor.audio.App;
import com.valbedor.audio.uart.WriteByteToFile;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 使用电平识别法  
 * 	Pcm数据按电平, 分段, 识别Bit
 * 
 *
 */
public class Pcm2UartBitVoltage {

	/**
	 * Templates whose elements add copies into bitQueue; they are never changed.
	 */
	static final Boolean[] HIGH_SINGLE = new Boolean [] {true};
	static final Boolean[] HIGH_DOUBLE = new Boolean [] {true,true};
	static final Boolean[] LOW_SINGLE  = new Boolean [] {false};
	static final Boolean[] LOW_DOUBLE  = new Boolean [] {false,false};

	/*
	 * 外部PCM录音数据存储区域
	 */
	RingBuffer pcmBuffer = new RingBuffer(200);
	/**
	 * Next slot to read, and the index of the last chunk taken. Together they let update tell new
	 * chunks from stale ones.
	 */
	int pcmReadPos = 0;
	long pcmLastIndex = 0;

	/*
	 * 内部PCM转换后的数据存储区域, 跟外部帧率不一样
	 */
	RingBuffer frameBuffer = new RingBuffer(200);
	int frameReadPos = 0;
	long frameLastIndex = 0;

	LinkedList<Boolean> bitQueue = new LinkedList<Boolean>();

	// In_Buffer_Size = 1200; Int_Bits_In_Buffer=100;
	final short[] carrySamples = new short[12*100]; // 不满一帧的剩余数据
	int carryCount = 0;

	WriteByteToFile micFile;
	WriteByteToFile ioFile;

	/**
	 * The run currently being counted. Each finished run is copied into bitVols.
	 */
	private BitData mCurrentVol = new BitData();
	boolean unusedFlag = false;

	private ArrayList<BitData> bitVols 		 = new ArrayList<BitData>();

	boolean highLevel;
	boolean lowLevel;

	/**
	 * Runs of 2 to 5 samples are valid. Runs of 2–3 decode as one bit and runs of 4–5 as two.
	 */
	int minLength = 2;
	int singleLength = 3;	// 小于等于此数, 视为单闪烁
	int midLength = 4;
	int maxLength = 5;		// 大于maxLength, 结束
	/**
	 * Number of exact-zero samples seen since the last nonzero sample.
	 */
	int pendingZeros = 0;	// 占位, 正常情况下会为0

	Pcm2UartBitVoltage(boolean highe){
		this.setVoltageHigh(highe);
	}

	/**
	 * Both files are named with the current time under App.DIR_SD_CARD, and clear closes them.
	 */
	public void initTestFile(){
		Time time = new Time();
		time.setToNow();
		this.ioFile = new WriteByteToFile(App.DIR_SD_CARD + time.format2445() + "_uart_io" + ".txt");
		this.micFile = new WriteByteToFile(App.DIR_SD_CARD + time.format2445() + "_uart_mic" + ".txt");
	}

	public void addPcm(short[] _inBuffer, int offset, int readSize){
		// The copy keeps queued data unchanged if the caller reuses its array.
		short[] buffer = new short[readSize];
		System.arraycopy(_inBuffer, offset, buffer, 0, readSize);
		pcmBuffer.addData(buffer);
	}

	/**
	 * 更新PCM
	 */
	private void update() {

		AudioData data = pcmBuffer.readData(pcmReadPos);

		if (data == null) {
			return;
		}
		// 将外部帧, 写入Pcm FrameBuffer
		if (data != null && data.index >= pcmLastIndex) {
			// A slot is taken only if its index is not older than the last one read. For example,
			// after index 199 is read from slot 199 the position wraps to 0. Slot 0 keeps index 0
			// until the writer stores index 200 there, and because 0 < 199, update returns until
			// then.
			pcmLastIndex = data.index;
			pcmReadPos++;
			if (pcmReadPos >= pcmBuffer.getSize()) {
				pcmReadPos = 0;
			}
		} else {
			return;
		}

		short[] tt = (short[]) (data.data);

		// Samples are classified against level 0. The lock is shared with clear.
		synchronized (bitVols) {
			for(int j = 0 ; j < tt.length; j++){
				countVoltage(tt[j], (short)0);
			}

			decodeBits();
		}
	}

	/**
	 * 更新PCM
	 */
	private void updateBuffer() {

		AudioData data = pcmBuffer.readData(pcmReadPos);

		if (data == null) {
			return;
		}
		// 将外部帧, 写入内部帧FrameBuffer
		if (data != null && data.index >= pcmLastIndex) {
			pcmLastIndex = data.index;
			pcmReadPos++;
			if (pcmReadPos >= pcmBuffer.getSize()) {
				pcmReadPos = 0;
			}
		} else {
			return;
		}

		short[] tt = (short[]) (data.data);
		bufferSamples(tt,0,tt.length);
	}

	private void updateBuffer2th() {

		AudioData data_frameBuffer = frameBuffer.readData(frameReadPos);

		if (data_frameBuffer == null) {
			return;
		}
		// 读取内部帧FrameBuffer
		if (data_frameBuffer != null && data_frameBuffer.index >= frameLastIndex) {
			frameLastIndex = data_frameBuffer.index;
			frameReadPos++;
			if (frameReadPos >= frameBuffer.getSize()) {
				frameReadPos = 0;
			}
		} else {
			return;
		}

		short[] tt2 = (short[]) (data_frameBuffer.data);

		for(int j = 0 ; j < tt2.length; j++){
			countVoltage(tt2[j], (short)0);
		}

		decodeBits();
	}

	void bufferSamples(short[] src, int srcPos, int length) {
		int totalLength = carryCount + length;
		short[] buff = new short[totalLength];

		int buffPos = 0;

		if (carryCount > 0) {
			System.arraycopy(carrySamples, 0, buff, buffPos, carryCount);
			buffPos += carryCount;

			// 清空
			carryCount = 0;
		}

		System.arraycopy(src, srcPos, buff, buffPos, length);

		// For example, 500 carried samples plus 1000 new ones make 1500: one 1200-sample frame is
		// stored and 300 samples are carried.
		int packageCount = totalLength/(12*100); //  PCM帧, 在内部帧的数量

		for(int i = 0 ; i < packageCount; i++) {
			// frame
			short[] send = new short[1200];
			System.arraycopy(buff, i*1200, send, 0, 1200);
			frameBuffer.addData(send);
		}

		// The remainder is always under 1200, so it fits in carrySamples.
		int leftSize = totalLength%(12*100);
		if (leftSize > 0) {
			System.arraycopy(buff, packageCount*1200, carrySamples, 0, leftSize);
			carryCount = leftSize;
		}
	}

	/**
	 * @return 表示, 外部已经读走, 并且可以接着读取.
	 */
	public boolean[] readAll() {
		// Each call decodes at most one new chunk before draining.
		update();

		boolean[] bits = null;

		synchronized (bitQueue) {
			if (this.bitQueue.isEmpty()) {
				return null;
			}

			// Returns all queued bits, oldest first, or null when the queue is empty.
			bits = new boolean[bitQueue.size()];
			for(int i = 0 ; i < bits.length; i++) {
				bits[i] = bitQueue.poll();
			}
		}

		return bits;
	}
	public void clear(){

		if(micFile != null)
			micFile.close();
		if(ioFile != null)
			ioFile.close();

		synchronized (bitVols) {
			mCurrentVol.clear();
			bitVols.clear();
			pendingZeros = 0;
		}
		synchronized (bitQueue) {
			bitQueue.clear();
		}

		carryCount = 0;

		pcmReadPos = 0;
		pcmLastIndex = 0;
		if(pcmBuffer != null)
			pcmBuffer.clear();

		frameReadPos = 0;
		frameLastIndex = 0;
		if(frameBuffer != null)
			frameBuffer.clear();
	}

	public void setVoltageHigh(boolean b){
		this.highLevel = b;
		this.lowLevel = !b;
	}

	////////////////////////////////////////////////////////////////
	//   电平识别法
	///////////////////////////////////////////////////////////////

	/**
	 * 统计当前高低电平的个数, 放到队列
	 * @param sample
	 * @param Min_High_Voltage 正偏差向量
	 */
	private void countVoltage(short sample, short Min_High_Voltage) {
		// Only exact zeros take the pendingZeros branch. Any number of zeros adds a single count
		// to the next nonzero sample's run: 5, 0, 0, 7 gives one high run of 3.
		boolean isHighLevel = highLevel;
		// 正向规则
		if (sample >= Min_High_Voltage) {
			if (sample <= Min_High_Voltage) {
				pendingZeros++;
				return;
			} else {
				// High
				isHighLevel = highLevel;
			}
		} else {
			// Low
			isHighLevel = lowLevel;
		}

		// A level change stores a copy of the finished run and starts a new run at 1.
		if (this.mCurrentVol.bit != isHighLevel) {
			// 电平变化
			bitVols.add(new BitData(mCurrentVol));
			this.mCurrentVol.bit = isHighLevel;
			this.mCurrentVol.count = 1;
		} else {
			this.mCurrentVol.count++;
		}

		if (pendingZeros > 0) {
			this.mCurrentVol.count++;
			pendingZeros = 0;
		}
	}

	void decodeBits() {

		int min = 3;
		int maxIndex = bitVols.size() - 2;

		if (bitVols.size() < min) { // 最少保留2条
			return;
		}

		// Each run is checked together with its two successors, and only the first run of the
		// window can be emitted.
		for(int i = 0 ; i < maxIndex; i++) {
			BitData a = bitVols.get(i);
			BitData b = bitVols.get(i+1);
			BitData c = bitVols.get(i+2);

			if (checkBitData(a,b,c)) {
				add(a);
			}
		}

		// The last two runs are kept so they open the window on the next call.
		BitData a = bitVols.get(maxIndex);
		BitData b = bitVols.get(maxIndex+1);

		bitVols.clear();
		bitVols.add(a);
		bitVols.add(b);

		return ;
	}

	/**
	 * Runs outside 2..5 at the front of the window are dropped. An out-of-range middle run is
	 * repaired against its neighbours, and checkBitData may change counts before add reads them.
	 */
	private boolean checkBitData(BitData a, BitData b, BitData c) {
		/**
		 * 目标: 分析该向量 是否 "有效".
		 * 	有效入队, 待统计.
		 *  无效废弃.
		 */
		if (isOutOfRange(a.count)) {
			// 前向分割点, 不记录
			return false;
		}

		if (!isOutOfRange(b.count)) {
			// 本身有效的数据
			return true;
		}

		if (isOutOfRange(c.count)) {
		} else {
			// For example, a = 3 high, b = 1 low, c = 3 high sets b to 2, so b is later decoded as
			// a single low bit.
			if ((a.bit == c.bit) && (a.bit != b.bit)) {
				b.count = minLength;
			} else {
				// The shorter neighbour absorbs b. If a grows past 5 this way, add drops it.
				if (a.count < c.count) {
					a.count += b.count;
				} else {
					c.count += b.count;
				}
			}
		}
		return true;
	}


	/**
	 * 添加一个单位降到Buffer
	 * @param b
	 */
	private void add(BitData b) {
		int data = b.count;
		boolean bit = b.bit;
		Boolean[] value = null;

		// Counts from 2 to 3 give one bit, 4 to 5 give two bits, and anything larger gives none.
		if (data <= singleLength) {
				// Single
			if (bit) {
				value = HIGH_SINGLE;
			} else {
				value = LOW_SINGLE;
			}
		} else if (data <= maxLength) {
				// Double
			if (bit) {
				value = HIGH_DOUBLE;
			} else {
				value = LOW_DOUBLE;
			}
		} else {
			value = null;
		}

		if (value == null) {
			// Error
			return;
		}

		synchronized (bitQueue) {
			for(int i = 0 ; i < value.length; i++) {
				bitQueue.add(value[i]);
			}
		}
	}

	boolean isOutOfRange(int count) {
		if (count < minLength) {
			return true;
		}

		if (count > maxLength) {
			return true;
		}

		return false;
	}

}
