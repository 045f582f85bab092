/*
 * Holds calibration values unpacked from a device parameter array and applies them to ECG samples
 * and temperature readings through ByteStreamDecoder. init recognises arrays of 32, 33 or 62
 * shorts: 20 temperature K values first, then either one ECG scale or 30 temperature T values,
 * then a 12-character serial that is passed on to the DeviceIdListener.
 */
package com.valbedor.protocol.connect;

import com.valbedor.protocol.bytestream.ByteStreamDecoder;

public class FactoryCoefficient {
	public boolean isInit = false;
	
	float scale = 1;
	short[] tempK = null;
	short[] tempT = null;
	String sn = "";
	
	public short[] getTempK() {
		return tempK;
	}
	public short[] getTempT() {
		return tempT;
	}
	public String getSN() {
		return sn;
	}
	
	public void clear() {
		isInit = false;
		
		scale = 1;
		tempK = null;
		tempT = null;
		sn = "";
	}

	/**
	 * Any other length still sets isInit, with default scale and null tables, and sn keeps its
	 * previous value; a null array only re-announces the current sn.
	 */
	public void init(short[] params) {
		isInit = true;
		
		scale = 1;
		tempK = null;
		tempT = null;
		if(params == null) {
			noticeId();
			return;
		} 
		int len = params.length;
		switch(len) {
		default:
			break;
		case 32:
			int index = 0;
			getTempK(params, index);
			index = 20;
			getSn(params, index);
			index = 32;
			break;
		case 33:
			index = 0;
			getTempK(params, index);
			index = 20;
			// The raw value is in thousandths: 1050 gives a scale of 1.05, while 1000 gives 1, so
			// rejustEcg returns its input array unchanged.
			scale = params[index] / 1000f;
			index = 21;
			getSn(params, index);
			index = 33;
			break;
		case 62:
			index = 0;
			getTempK(params, index);
			index = 20;
			getTempT(params, index);
			index = 50;
			getSn(params, index);
			index = 62;
			break;
		}
	}
	
	/**
	 * 心电重新校准
	 * @param values
	 * @return
	 */
	public short[] rejustEcg(short[] values) {
		short[] rejust = values;
		if(scale != 1) {
			rejust = ByteStreamDecoder.ecgDataReadjust(values, scale);
		}
		return rejust;
	}
	/**
	 * 温度重新校准
	 * @param value
	 * @return
	 */
	public int rejustTemp(short value) {
		return ByteStreamDecoder.rejustTemp(value, tempK, tempT);
	}
	
	private void getTempK(short[] params, int index) {
		tempK = new short[20];
		System.arraycopy(params, index, tempK, 0, 20);
	}
	private void getTempT(short[] params, int index) {
		tempT = new short[30];
		System.arraycopy(params, index, tempT, 0, 30);
	}
	private void getSn(short[] params, int index) {
		char[] snchar = new char[12];
		for(int i = 0; i < snchar.length; i++) {
			// Each short becomes one char holding the same 16 bits.
			snchar[i] = (char) params[index + i];
		}
		sn = String.valueOf(snchar);
		noticeId();
	}
	
	private void noticeId() {
		if(idListener != null) {
			idListener.idchanged(sn);
		}
	}
	
	DeviceIdListener idListener;
	public void setmDeviceIdListener(DeviceIdListener mDeviceIdListener) {
		this.idListener = mDeviceIdListener;
	}


	public interface DeviceIdListener {
		public void idchanged(String id);
	}
}
