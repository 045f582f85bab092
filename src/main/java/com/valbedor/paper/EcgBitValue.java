/*
 * Describes the ADC scale of ECG samples (full-scale voltage, count range, amplifier gain, sample
 * rate); set() derives microvolts per count and a mid-scale baseline, and getMmPerBit turns that
 * into drawing millimetres per count.
 */
package com.valbedor.paper;

import android.util.Log;

public class EcgBitValue {
	
	private int maxVoltage = 3; // 3V
	private int maxBit = 4096;  // AD converter full-scale value
	private int gain= 200;
	
	private float uvPerBit = 0; 
	
	private int baseline = 0;
	
	private int sample = 200;
	
	/**
	 * Example: 3 V, 4096 counts and gain 200 give 3,000,000 / 4096 / 200 ≈ 3.662 µV per count.
	 */
	float computeUvPerBit(){
		
	return (1000 * 1000 * ((float)maxVoltage))/((float)maxBit)/(float)gain;
	}
	
	public EcgBitValue(){
		
	}
	
	public int getMaxVoltage(){
		
		return maxVoltage;
	}
	
	public void set(int maxVoltage, int maxBit,int gain,int sample){
		
		this.maxVoltage = maxVoltage;
		this.maxBit = maxBit;
		this.baseline = maxBit/2;
		this.gain = gain;
		this.sample = sample;
		this.uvPerBit = computeUvPerBit();
		
		Log.i(getClass().getSimpleName(),"set---  uvPerBit="+uvPerBit+",maxBit="+maxBit );
	}
	
	public int getSample(){
		return sample;
	}
	
	public int getMaxBit(){
		
		return maxBit;
	}
	
	public int getGain(){
		
		return gain;
	}
	
	public int getBaseline(){
		
		return baseline;
	}
	
	/**
	 * Returns 0 until set() has run. Example: 3.662 µV per count at 10 mm/mV gives about 0.0366 mm
	 * per count.
	 */
	public float getMmPerBit(float gain){
		
		return this.uvPerBit/1000 * gain;
	}
	
}
