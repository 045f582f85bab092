/*
 * Pairs one decoding UartInputStream with one encoding UartOutputStream and defines the line code
 * they share. Each bit is two samples: low then high is a 1, and high then low is a 0. bitState
 * numbers any pair from 0 to 3 for these checks.
 */
package com.valbedor.audio.uart;

import java.io.IOException;

public class UartIo implements UartSockect{
	
    public static final boolean VOLTAGE_LOW = false;
    public static final boolean VOLTAGE_HIGH = true;
	
	private final int _ioSampleFrequency = 44100;
	private final int _uartFrequency = 10204;
	public static final boolean BIT_1 = VOLTAGE_HIGH;
	public static final boolean BIT_0 = VOLTAGE_LOW;
	/**
	 * Bits in a frame (start, eight data, stop) and the minimum preamble run; a frame spans 20
	 * samples.
	 */
	public static final int  SYNCHRONIZE_BIT_NUM = 10;
	public static final int VOLTAGE_LOW_2_LOW = 0;
	public static final int VOLTAGE_LOW_2_HIGH = 1;
	public static final int VOLTAGE_HIGH_2_LOW = 2;
	public static final int VOLTAGE_HIGH_2_HIGH = 3;

	static final boolean[] highSingle = new boolean[]{BIT_1};
	static final boolean[] highPair = new boolean[]{BIT_1, BIT_1};
	static final boolean[] lowSingle = new boolean[]{BIT_0};
	static final boolean[] lowPair = new boolean[]{BIT_0, BIT_0};

	private boolean lastVol = true;
	private int countVolNum = 0;

	private UartInputStream mUartInputStream;
	private UartOutputStream mUartOutputStream;

	public UartIo() {
		// This value sets the capacity of the input's carry-over sample array.
		mUartInputStream = new UartInputStream(_uartFrequency);
		mUartOutputStream = new UartOutputStream();
	}



	public void setSynListener(UartInputStream.StateListener l) {
		mUartInputStream.setmStateListener(l);
	}
	/**
	 * Skips queued bytes by moving the input's read position; the ring buffer is not emptied.
	 */
	public void clearInputBuffer() {
		mUartInputStream.startFromLast();
	}
	@Override
	public void close() throws IOException {
		mUartInputStream.close();
		mUartOutputStream.close();
	}
	
	@Override
	public UartInputStream getInputStream() {
		return mUartInputStream;
	}
	@Override
	public UartOutputStream getOutputStream() {
		return mUartOutputStream;
	}
	
	public void addVoltage2InputStream(boolean[] voltages) {
		mUartInputStream.addVoltageArray(voltages);
	}
	
	public boolean readVoltageFromOutputStream(boolean[] buf){
		return mUartOutputStream.readVoltage(buf);
	}
	

	public enum State {

		STATE_SYNCHRONIZE,
		STATE_READ
	}
	
	public static int bitState(boolean pre,boolean next){
		
		// For example, (high, low) starts at 2 and stays 2, while (low, high) starts at 0 and
		// becomes 1.
		int s = (pre == VOLTAGE_LOW)?VOLTAGE_LOW_2_LOW:VOLTAGE_HIGH_2_LOW;
		
		if (next != VOLTAGE_LOW) {
			s++;
		}
		return s;
	}
	
	public static boolean isBit0(int bitState){
		return bitState == VOLTAGE_HIGH_2_LOW;
		
	}
	public static boolean isBit1(int bitState){
		return bitState == VOLTAGE_LOW_2_HIGH;
		
	}
	
}
