/*
 * Holds one device's identity and capabilities: a serial string, the raw serial array, a type byte
 * and flags and defaults for sample, gain, voltage and bit width. The synchronized setters write
 * these values, isOk reports whether both a type and a serial are set, and clear puts the fields
 * back to their defaults. setSn(int[]) builds the serial from the first four values using buildSn
 * and padNumber, with an optional static model list for the first part.
 */
package com.valbedor.audio.protocol;

import android.util.Log;

/**
 * 一个设备的型号信息.目前以后面的设备型号，属性区分分类.
 */
public class DeviceInfo {

	/** 没有电量，温度，计时器的设备 */
	public static final byte TYPE_0 = 0x00;
	
	/** 有电量，没有温度，加速度传感器   */
	public static final byte TYPE_1 = 0x01;
	 
	
	/**
	 * Shared by every instance; when set, buildSn writes the entry at typeCode in place of a
	 * 3-digit code, so typeCode must be a valid index of this array.
	 */
	static String modelList[];
	
	public static void setModelList(String list[]){
		modelList = list;
	}
	
	/**
	 * An empty string means no serial yet, and isOk then returns false.
	 */
	String sn = "";
	
	/**
	 * Stores the caller's array itself as given to setSn(int[]); setSn(String) and clear leave it
	 * unchanged.
	 */
	int[] snData = null;
	
	
	/**
	 * -1 means the type is unset; volatile lets getType see the latest value without taking the
	 * lock.
	 */
	volatile byte type = -1;
	
	int sample = 200;
	
	int timeout = 2000;
	
	int voltage = 3;
	
	int gain = 200;
	
	int maxBit = 12;
	
	boolean battery = false;
	
	boolean temp = false;
	
	boolean acc = false;
	
	boolean timer = false;

	/**
	 * 设备信息是否可用
	 * @return
	 */
	public boolean isOk(){
		synchronized (this) {
			// Both checks run under the same lock as the setters, so a type and a serial written
			// by setType and setSn are seen together.
			if(this.type == -1 || this.sn.equals("")) {
				return false;
			}
		}
		return true;
	};
	
	public boolean isAcc() {
		return acc;
	}

	public void setAcc(boolean acc) {
		this.acc = acc;
	}

	//Getters
	
	
	public byte getType() {
		return type;
	}
	public int getSample() {
		return sample;
	}
	public int getVoltage() {
		return voltage;
	}
	public int getGain() {
		return gain;
	}
	public int getMaxbit() {
		return maxBit;
	}
	public boolean isBattery() {
		return battery;
	}
	public boolean isTemp() {
		return temp;
	}
	public boolean isTimer() {
		return timer;
	}
	public String getSn() { 
		return sn;
	}
	/**
	 * 设置设备类型，使一些flag也发生相应改变.（不保证以后新加的flag能相应更改）
	 * @param type  仅限于 DeviceInfo 或其子类中定义的TYPE_x常量。
	 */
	public synchronized void setType(int type) {
		// The int is narrowed to a byte; only value 1 turns battery on, and other values leave all
		// flags as they were.
		this.type = (byte) type;
		switch (type) {
		case 1:
			battery = true;
			break;

		default:
			break;
		}
	}
	
	private String toSnString(int[] is) {
		// The array needs at least four elements, or an ArrayIndexOutOfBoundsException is thrown.
		return buildSn(is[0],is[1],is[2],is[3]);
	}

	/**
	 * 构造通过私有串规则 
	 * @param typeCode
	 * @param model
	 * @param customCode
	 * @param num
	 * @return
	 */
	String buildSn(int typeCode,int model,int customCode,int num) {
		// Example with no model list: buildSn(7,3,12,45) gives "007"+"03"+"12"+"00045" =
		// "007031200045", 12 characters.
		StringBuffer sb = new StringBuffer();
		if(modelList != null) {
			sb.append(modelList[typeCode]);
		}else {
			sb.append(padNumber(typeCode,3));
		}
		sb.append(padNumber(model,2));
		sb.append(padNumber(customCode,2));
		sb.append(padNumber(num,5));
		return sb.toString();
	}

	/**
	 * 通过至少为 maxBits位的整数来 secNum 
	 * @param secNum
	 * @param maxBits 最大位数
	 * @return 整形位数区向量补0补齐 ，当secNum 或其长度超过有效区域，返回空串
	 */
	String padNumber(int secNum,int maxBits) {
		String result = secNum +"";
		int len = result.length();
		// Example: padNumber(123456,5) has 6 digits and returns "", so that part is left out of
		// the serial.
		if (len > maxBits) {
			return "";
		}
		char[] chars = new char[maxBits];
		for (int i = 0;i < chars.length; i++) {
			chars[i] = '0';
		}
		for(int i = 0; i < len ; i++) {
			// Copies digits from the right, so padNumber(45,5) fills "00000" to "00045".
			chars[maxBits - 1 - i] = result.charAt(len - 1 - i);
		}
		String repair =  new String(chars);
		return repair;
	}

	/**
	 * 通过一个数组设置序列号. 数组的长度一般为12,但不限。对于Int[] snecNums [i], 仅数组的前4位有效，且i越大，为SN的
	 * i位.其余部分忽略
	 * 只有不为Null的数组是有效的. 
	 * @param secNums 
	 */
	public synchronized void setSn(int secNums[]) {
		// A null array is ignored and keeps the current serial.
		if(secNums == null) return;
		this.sn = toSnString(secNums);
		this.snData = secNums;
		Log.v("DeviceInfo","setSn  int[]:"+sn);
	}
	
	public int[] getSnData() {
		return snData;
	}

	/**
	 * 直接设置序列号 。只有不为Null的字符串是有效的.
	 * 
	 * @param sn
	 */
	public synchronized void setSn(String sn) {
		if(sn == null) return;
		this.sn = sn;
		Log.v("DeviceInfo","setSn  String:"+sn);
	}
	
	@Override
	public String toString() {
		return "DeviceInfo -- "+"  sn:"+ (sn == null ?"":sn)+",type:"+type;
	}
	
	/**
	 * timeout and snData are not reset here.
	 */
	public synchronized void clear(){
		sn = "" ;
		type = -1 ;
		sample = 200 ;
		voltage = 3 ;
		gain = 200 ;
		maxBit = 12 ;
		battery = false ;
		temp = false ;
		acc = false ;
		timer = false ;
	}
	
	
}
