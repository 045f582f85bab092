/*
 * Encodes written bytes into voltage-sample frames and hands them out in groups of three to
 * callers of readVoltage. write(int) turns a byte into a 20-sample frame with a start 0, eight
 * data bits least significant first, and a stop 1. For IDLE_SIGN it instead queues a frame of ten
 * 1 bits in frameBuffer. readVoltage takes three queued frames at once and places them after a run
 * of 1-bit pairs, with 1-bit pairs filling the rest.
 */
package com.valbedor.audio.uart;

import com.valbedor.audio.io.AudioData;
import com.valbedor.audio.io.RingBuffer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

public class UartOutputStream extends OutputStream implements IoVoltageOutput{

	enum State {
		Read,
		Write
	}
	
	/**
	 * Cannot match a byte: bytes reaching write(int) from the array writes are -128..127 after
	 * sign extension.
	 */
	public final static int IDLE_SIGN = 0xFFFF;

	static final boolean[] bit1Pattern = new boolean[]{UartIo.BIT_0,UartIo.BIT_1};
	static final boolean[] bit0Pattern = new boolean[]{UartIo.BIT_1,UartIo.BIT_0};
	/**
	 * Queued frames; readPoint and lastIndex track consumption.
	 */
	RingBuffer frameBuffer = new RingBuffer(UartIo.SYNCHRONIZE_BIT_NUM * 2);
	int readPoint = 0;
	long lastIndex = 0;
	
	private boolean[] idleByte = null;
	/**
	 * A run of 1-bit pairs used as preamble and padding; it grows to cover the largest array given
	 * to readVoltage.
	 */
	private boolean[] synHead = synHead(UartIo.SYNCHRONIZE_BIT_NUM * 5);


	public UartOutputStream() {

		readPoint = 0;
		lastIndex = 0;
	}

	@Override
	public void close() throws IOException {
		readPoint = 0;
		lastIndex = 0;
		frameBuffer.clear();

	}

	private void addByte(byte data) {
		boolean[] frame = new boolean[UartIo.SYNCHRONIZE_BIT_NUM * 2];
		byte2UartBits(data, frame, 0);
		frameBuffer.addObject(frame);

	}

	private void byte2UartBits(byte data, boolean[] desArray, int desOffset) {
		int u8Data = data & 0xFF;
		if (null == desArray || desOffset < 0 || desOffset > desArray.length - 1) {

			return;
		}

		//00 fill start bit;
		if (desArray.length - desOffset < UartIo.SYNCHRONIZE_BIT_NUM * 2) {
			return;
		}
		copyBit0(desArray, desOffset);

		for (int i = 0; i < 8; i++) {

			boolean isBit1 = ((u8Data >> i) & 1) == 1;
			if (isBit1) {
				// Data bit i goes in pair i+1, after the start pair; for example, 0x05 sets pairs
				// 1 and 3 to 1.
				copyBit1(desArray, desOffset + (i + 1) * 2);
			}else {
				copyBit0(desArray, desOffset + (i + 1) * 2);
			}

		}

		//11 fill stop bit;
		copyBit1(desArray, desOffset + (UartIo.SYNCHRONIZE_BIT_NUM - 1) * 2);
	}

	private void copyBit1(boolean[] array, int startPoint) {

		array[startPoint] = UartOutputStream.bit1Pattern[0];
		array[startPoint + 1] = UartOutputStream.bit1Pattern[1];
	}

	private void copyBit0(boolean[] array, int startPoint) {

		array[startPoint] = UartOutputStream.bit0Pattern[0];
		array[startPoint + 1] = UartOutputStream.bit0Pattern[1];
	
	}
	private boolean[] synHead(int csoLength){
		
		if (csoLength <= 0) {
			return null;
		}
		boolean[] buf = new boolean[csoLength * 2];
		for (int i = 0; i < csoLength; i++) {
			copyBit1(buf, i * 2);
		}
		return buf;
	}

	public void writeIdleByte() {
		boolean[] bool = getIdleByte();
		frameBuffer.addObject(bool);
	}

	private boolean[] getIdleByte() {
		boolean[] idle = this.idleByte;
		if (idle == null) {
			boolean[] frame = new boolean[UartIo.SYNCHRONIZE_BIT_NUM * 2];
			// A fresh copy of the first 20 preamble samples, which is ten 1 bits; a decoder sees
			// it as idle, not as a frame start.
			System.arraycopy(synHead, 0, frame, 0, frame.length);
			return frame;
		}
		return idle;
	}
	
	@Override
	public synchronized void write(int data) throws IOException {
		if (IDLE_SIGN == data) {

			writeIdleByte();
		}else{

			addByte((byte) (data & 0xFF));
		}
	}

	@Override
	public synchronized void write(byte buffer[]) throws IOException {
		// A null array queues three idle frames, which is exactly one readVoltage group.
		if (buffer == null) {
			write(IDLE_SIGN);
			write(IDLE_SIGN);
			write(IDLE_SIGN);
			return;
		}
		super.write(buffer);
	}

	@Override
	public synchronized void write(byte buffer[], int offset, int count) throws IOException {

		if (buffer == null) {
			write(IDLE_SIGN);
			write(IDLE_SIGN);
			write(IDLE_SIGN);
			return;
		}
		super.write(buffer, offset, count);
	}
	
	// return true : whether desVoltageState contains correct voltage state(high or low)
	// false: did not fill desVoltageState as input (desVoltageState is null or desVoltageState
	// size is less then hardware required)
	@Override
	public boolean readVoltage(boolean[] desVoltageState) {

		if (null == desVoltageState) {
			return false;
		}

		int len = desVoltageState.length;

		// An odd size rounds up by one pair; for example, 101 samples builds 51 pairs, or 102
		// samples, so the copy fits.
		if (len > synHead.length) {

			synHead = synHead((len + 1) / 2);
		}

		return updateBuffer2th(desVoltageState);
	}

	private boolean updateBuffer2th(boolean[] desVoltageState){

		// Works on local copies, so nothing is consumed unless all three frames are present.
		int readPointer = this.readPoint;
		long lastIndex = this.lastIndex;
		LinkedList<AudioData> datas = new LinkedList<AudioData>();
		for (int i = 0; i < 3; i++) {
			AudioData d = frameBuffer.readData(readPointer);
			if (d == null) {
				return false;
			}
			// A lower index than the last one consumed means no newer frame is there yet.
			if (d.index < lastIndex) {
				return false;
			}
			lastIndex = d.index;
			readPointer++;
			if (readPointer >= frameBuffer.getSize()) {

				readPointer = 0;
			}
			datas.add(d);
		}
		if (datas.size() == 3) {
			this.fillFrame(desVoltageState, datas);
			this.readPoint = readPointer;
			this.lastIndex = lastIndex;
			return true;
		}
		return false;
	}
	void fillFrame(boolean[] desVoltageState,LinkedList<AudioData> datas){

		// Fills everything with 1 pairs first, then places frames at 36, 56 and 76. The array
		// therefore needs at least 96 samples, and the first start bit follows 18 preamble bits.
		System.arraycopy(synHead, 0, desVoltageState, 0, desVoltageState.length );
		int filled = 0;
		for (AudioData audioData : datas) {
			boolean[] array = (boolean[]) audioData.data;
			int copyLen = array.length;
			System.arraycopy(array, 0, desVoltageState, 36 + filled, copyLen);
			filled += copyLen;
		}
		
	}

}
