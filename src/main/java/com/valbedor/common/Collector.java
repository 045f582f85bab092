/*
 * Describes what a connected ECG recorder provides: ECG lead type, sample rate and gain, extra
 * sensor data, flash geometry, and device-type flags. It also derives the voltage per sample unit
 * from the gain. Values come from the constructor or set(...), and CollectorFactory may overwrite
 * individual fields afterwards. A static shared instance is updated in place through
 * setShareCollector, so every holder of getShareCollector sees the copied values.
 */
package com.valbedor.common;

import android.util.Log;

import com.valbedor.common.DeviceType.DEVICE_TYPE;
import com.valbedor.param.ecg.EcgConstant;
import com.valbedor.param.ecg.EcgConstant.BTA_DATA_TYPE;
import com.valbedor.param.ecg.EcgConstant.ECG_TYPE;

import java.util.LinkedList;

/**
 * 收集器：记录从设备中能获取的信息
 */
public class Collector{
	/**
	 * Full-scale ADC count and voltage used only by calcBitRange.
	 */
	public int ECG_MAX_BIT=4096;
	public int ECG_MAX_VOLTAGE=3;
	EcgConstant.ECG_TYPE ecgType;
	int ecgSamplingFrequency;
	int ecgGain;

	EcgConstant.BTA_DATA_TYPE extDataType;
	int extSamplingFrequency;

	/**
	 * Cached result of calcBitRange. It is refreshed only by set(...) with parameters or by
	 * copying from another Collector.
	 */
	float bitRange;

	int direction;
	//flash有关参数
	int flashMaxSizeMB;
	int flashPageSize;

	boolean hasAcc,hasBat,hasTemp,hasTimer,hasFlash;
	boolean checkEventId;
	DeviceType.DEVICE_TYPE deviceType;

	public Collector(ECG_TYPE ecgType, int ecgSamplingFrequency, int ecgGain, BTA_DATA_TYPE extDataType, int flashMaxSizeMB,
			int flashPageSize, DEVICE_TYPE deviceType){
		direction=0;
		hasAcc=false;
		hasTemp = false;
		hasBat = false;
		hasFlash = false;
		hasTimer = false;
		checkEventId=false;
		// set(...) below assigns the real type, and it throws NullPointerException if the
		// deviceType argument is null, because it calls deviceType.getType().
		this.deviceType=null;
		set(ecgType, ecgSamplingFrequency, ecgGain, extDataType, flashMaxSizeMB, flashPageSize, deviceType);
	}

	public int getmDirection() {
		return direction;
	}
	public void setmDirection(int direction) {
		this.direction = direction;
	}
	public boolean ismHasBat() {
		return hasBat;
	}
	public boolean ismHasFlash() {
		return hasFlash;
	}
	public boolean ismHasAcc() {
		return hasAcc;
	}
	public boolean ismHasTemp() {
		return hasTemp;
	}
	public boolean ismCheckEventId() {
		return checkEventId;
	}
	public DeviceType getType() {
		return deviceType.getType();
	}
	public String getTypeString(){
		return deviceType.name();
	}
	public int getmFlashMaxSizeMB() {
		return flashMaxSizeMB;
	}
	public int getmFlashPageSize() {
		return flashPageSize;
	}
	/** 获取MB为单位的数据 */
	public float getSizeMB(int pageCount) {
		// Converts a page count to megabytes. For example, 4096 pages × 256 B / 1,048,576 = 1.0
		// MB.
		return (float)pageCount*flashPageSize/(1024*1024);
	}
	public int getFlashBlockNum() {
		// Total pages in flash. For example, 8 MB gives 8 × 1,048,576 / 256 = 32768. A page size
		// of 0 throws ArithmeticException, which is the case for collectors built from a file
		// header.
		return flashMaxSizeMB*1024*1024/flashPageSize;
	}
	/** 已使用空间百分比 */
	public int getUsedPercent(int pageCount) {
		// Integer percentage truncated toward zero. For example, 16384 of 32768 pages gives 50.
		int percent = pageCount*100/getFlashBlockNum();
		return percent;
	}

	public boolean ismHasTimer() {
		return hasTimer;
	}
	public void set(ECG_TYPE ecgType, int ecgSamplingFrequency,
			int ecgGain, BTA_DATA_TYPE extDataType, int flashMaxSizeMB,
			int flashPageSize, DEVICE_TYPE deviceType){
		this.ecgType = ecgType;
		this.ecgSamplingFrequency = ecgSamplingFrequency;
		this.ecgGain = ecgGain;
		this.extDataType = extDataType;
		// The flags set here are overwritten a few lines below by the device type's own hasAcc and
		// hasTemp. A null extDataType throws here.
		switch(this.extDataType){
			case BAT_TEMP:
				hasAcc=false;
				hasTemp=true;
				break;
			case BAT_ACC:
				hasAcc=true;
				hasTemp=false;
				break;
			case BAT_TEMP_ACC:
				hasAcc=true;
				hasTemp=true;
				break;
			default:
				break;
		}
		// Always resets the extra-data rate to 5 Hz. CollectorFactory assigns the real rate after
		// construction.
		this.extSamplingFrequency = 5;
		// Must run after ecgGain is assigned above, because the result depends on it.
		this.bitRange = calcBitRange();
		
		this.flashMaxSizeMB = flashMaxSizeMB;
		this.flashPageSize = flashPageSize;
		
		this.hasTimer=deviceType.getType().hasTimer;
		this.checkEventId=deviceType.getType().checkEventId;
		this.hasAcc=deviceType.getType().hasAcc;
		this.hasTemp=deviceType.getType().hasTemp;
		this.deviceType=deviceType;
		Log.d(getClass().getSimpleName(),toString());
	}
	/**
	 * Copies every instance field except the two ECG_MAX constants from another collector. The
	 * receiving object is updated in place instead of being replaced, and no log line is written.
	 */
	public void set(Collector collector){
		bitRange=collector.bitRange;
		checkEventId=collector.checkEventId;
		direction=collector.direction;
		ecgGain=collector.ecgGain;
		ecgSamplingFrequency=collector.ecgSamplingFrequency;
		ecgType=collector.ecgType;
		extDataType=collector.extDataType;
		extSamplingFrequency=collector.extSamplingFrequency;
		flashMaxSizeMB=collector.flashMaxSizeMB;
		flashPageSize=collector.flashPageSize;
		hasAcc=collector.hasAcc;
		hasBat=collector.hasBat;
		hasFlash=collector.hasFlash;
		hasTemp=collector.hasTemp;
		hasTimer=collector.hasTimer;
		deviceType=collector.deviceType;
	}
	/** 每个采样单位对应的电压：ECG_MAX_VOLTAGE*1000*1000/ECG_MAX_BIT/ecgGain */
	float calcBitRange() {
		// Uses float division, so a gain of 0 yields Infinity rather than an exception. With the
		// defaults and gain 200: 3,000,000 / 4096 / 200 ≈ 3.66.
		return  (float)(ECG_MAX_VOLTAGE*1000*1000)/ECG_MAX_BIT/ecgGain;
	}

	public float getmBitRange() {
		return bitRange;
	}

	public int getmEcgSamplingFrequency() {
		return ecgSamplingFrequency;
	}
	public int getmExtSamplingFrequency() {
		return extSamplingFrequency;
	}

	public ECG_TYPE getmEcgType() {
		return ecgType;
	}


	public BTA_DATA_TYPE getmExtDataType() {
		return extDataType;
	}


	public int getmEcgGain() {
		return ecgGain;
	}
	/**
	 * Default shared collector, created when the class loads: single-lead, 500 Hz, gain 200,
	 * temperature and acceleration, 8 MB flash with 256 B pages, device A04.
	 */
	static Collector shareCollector=new Collector(ECG_TYPE.ECG_1,500,200,BTA_DATA_TYPE.BAT_TEMP_ACC,8,256,DeviceType.DEVICE_TYPE.A04);
	public static void setShareCollector(Collector collector){
		shareCollector.set(collector);
	}
	public static Collector getShareCollector() {
		return shareCollector;
	}
	@Override
	public String toString(){
		StringBuffer sb=new StringBuffer();
		sb.append(ecgType.name());
		sb.append(',');
		sb.append(extDataType.name());
		sb.append(',');
		sb.append(ecgSamplingFrequency);
		sb.append(',');
		sb.append(ecgGain);
		sb.append(',');
		sb.append(flashMaxSizeMB);
		sb.append(',');
		sb.append(flashPageSize);
		sb.append(',');
		sb.append(hasTimer);
		sb.append(',');
		sb.append(checkEventId);
		sb.append(',');
		// The null check matters only if toString runs before set(...) has assigned a type.
		if(deviceType!=null){
			sb.append(deviceType.getType().deviceType);
		}
		return sb.toString();
	}

	/**
	 * Builds the Chinese display lines shown for the device. ECG_4 adds no lead line, and the NO
	 * and BAT extra types add no sensor line.
	 */
	public LinkedList<String> getInfoList(){
		LinkedList<String> list=new LinkedList<String>();
		if(checkEventId){
			list.add("事件id：有");
		} else{
			list.add("事件id：无");
		}
		switch (ecgType) {
			case ECG_1:
				list.add("ECG:单导联");
				break;
			case ECG_3:
				list.add("ECG:三导联");
				break;
			case ECG_8:
				list.add("ECG:十二导联");
				break;
			default:
				break;
		}
		list.add("ECG采样率："+ecgSamplingFrequency+" Hz");
		list.add("ECG增益："+ecgGain);
		
		list.add("设备存储容量："+flashMaxSizeMB+" MB");
		list.add("设备存储分页大小："+flashPageSize+" B");
		if(hasTimer){
			list.add("设备时钟：有");
		} else{
			list.add("设备时钟：无");
		}
		list.add("设备型号："+deviceType.name());

		switch (extDataType) {
			case BAT_TEMP:
				list.add("体温传感器");
				break;
			case BAT_ACC:
				list.add("加速度传感器");
				break;
			case BAT_TEMP_ACC:
				list.add("体温传感器");
				list.add("加速度传感器");
				break;
			default:
				break;
		}

		return list;
	}
}
