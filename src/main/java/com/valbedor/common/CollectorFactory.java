/*
 * Builds Collector objects from two sources: the raw model reply read from a device, or the
 * per-type descriptors stored in a recording file's Header. Both paths map codes to the ECG lead
 * type and the extra-sensor type, then create the Collector through its constructor. After that,
 * they overwrite the sensor flags, direction and extra-data rate directly, so the final flags come
 * from the source data rather than from the DeviceType defaults. Either method returns null when
 * the input cannot be mapped.
 */
package com.valbedor.common;

import android.util.Log;

import com.valbedor.common.DeviceType.DEVICE_TYPE;
import com.valbedor.file.Header;
import com.valbedor.file.TypeInfo;
import com.valbedor.param.ecg.EcgConstant.BTA_DATA_TYPE;
import com.valbedor.param.ecg.EcgConstant.ECG_TYPE;
import com.valbedor.protocol.bytestream.DeviceModelInfo;

/**
 * <p>Title: CollectorFactory</p>
 * <p>Description: Collector工厂，用于生成Collector</p>
 */
public class CollectorFactory{
	/**
	 * 根据设备返回的型号数据返回Collector
	 */
    public static Collector makeCollector(short[] data){
    	DeviceModelInfo info=new DeviceModelInfo();
    	// If DeviceModelInfo does not recognise the data, there is no Collector.
    	if (!info.init(data)) {//没有匹配数据
    		return null;
    	}
    	ECG_TYPE ecgType;
    	BTA_DATA_TYPE extType;
    	// For example, channelNum 3 with acceleration and no temperature gives ECG_3 and BAT_ACC.
    	// Channel counts other than 1, 3, 4 or 8 lead to the null return below.
    	switch (info.channelNum) {//按通道数确定心电类型
			case 1:
				ecgType=ECG_TYPE.ECG_1;
				break;
			case 3:
				ecgType=ECG_TYPE.ECG_3;
				break;
			case 4:
				ecgType=ECG_TYPE.ECG_4;
				break;
			case 8:
				ecgType=ECG_TYPE.ECG_8;
				break;
			default:
				ecgType=null;
				break;
		}
    	if (info.isAcc&&info.isTemp) {//加速度与体温
    		extType=BTA_DATA_TYPE.BAT_TEMP_ACC;
		} else if (info.isAcc) {//仅加速度
			extType=BTA_DATA_TYPE.BAT_ACC;
		} else if (info.isTemp) {//仅体温
			extType=BTA_DATA_TYPE.BAT_TEMP;
		} else{//无
			extType=BTA_DATA_TYPE.NO;
		}
		
		// Every branch above assigns extType, so only an unmapped channel count fails this check.
		if (ecgType!=null&&extType!=null) {
			DEVICE_TYPE deviceType;
			// Byte 4 of the reply holds the device-type code. An unknown code yields null, which
			// makes the Collector constructor throw NullPointerException.
			deviceType = DeviceType.getType((byte) data[4]);//获得设备类型
			Collector collector = new Collector(ecgType,info.sampleRateHz,info.gain,
					extType,info.flashSizeMB,info.flashPageByte,deviceType);
			// These assignments replace the flags and the fixed 5 Hz rate that the constructor
			// derived, using the values reported by the device.
			collector.hasAcc = info.isAcc;
			collector.hasBat = info.isBat;
			collector.hasTemp = info.isTemp;
			collector.direction  = info.accModelDirection;
			collector.extSamplingFrequency = info.accSampleRateHz;
			return collector;
		}else{
			Log.d("CollectorFactory", "---makeCollector--- error:ecgType="+ecgType+",extType="+extType);
			return null;
		}
    }

	/**
	 * 根据读取的文件头（Header）类返回Collector
	 */
    public static Collector makeCollector(Header header){
		TypeInfo[] typeInfos = new TypeInfo[header.dataTypeNum];
		for (int i = 0; i < header.dataTypeNum; i++) {
			// getTypeInfo may supply null entries; the private overload skips them.
			TypeInfo typeInfo = header.getTypeInfo(header.dataTypeArrayIds[i]);
			typeInfos[i] = typeInfo;
		}
		return makeCollector(typeInfos);
	}

	/**
	 * 根据Header结构中的TypeInfo（ID无序）数组返回Collector，按ID读取
	 */
	private static Collector makeCollector(TypeInfo[] args) {
		if (args == null) return null;
		TypeInfo main = null;
		TypeInfo acc = null;
		TypeInfo temp = null;
		for (int i = 0; i < args.length; i++) {//根据ID取值
			TypeInfo typeInfo = args[i];
			if(typeInfo == null) continue;
			switch (typeInfo.id) {
				// IDs 0x00–0x03 describe the main ECG stream. If several are present, the last one
				// in the array is used.
				case 0x00:
				case 0x01:
				case 0x02:
				case 0x03:
					main = typeInfo;
					break;
				case 0x15:
					temp = typeInfo;
					break;
				case 0x16:
					acc = typeInfo;
					break;
			}
		}
		// A header with no ECG stream cannot describe a collector.
		if (main == null) return null;

		int mainSampleRateHz = 0;
		int accSampleRateHz = 0;

		byte voltage = 0;
		byte gain = 0;
		byte precision = 0;
		
		//主导的数据
		voltage = main.voltage;
		gain = main.gain;
		precision = main.precision;
		switch (main.sample) {
			case 0x00:
				mainSampleRateHz = 100;
				break;
			case 0x01:
				mainSampleRateHz = 128;
				break;
			case 0x02:
				mainSampleRateHz = 200;
				break;
			case 0x03:
				mainSampleRateHz = 256;
				break;
			case 0x04:
				mainSampleRateHz = 500;
				break;
			case 0x05:
				mainSampleRateHz = 512;
				break;
			default:
				// Codes 0–5 are table indexes. Any other value is taken as the rate in Hz itself.
				mainSampleRateHz = main.sample;
				break;
		}
		
		ECG_TYPE ecgType;
		switch(main.id){
		case 0x00:
        	ecgType=ECG_TYPE.ECG_1;
        	break;
		case 0x01:
        	ecgType=ECG_TYPE.ECG_3;
        	break;
		case 0x02:
        	// Header IDs follow a different order from channel counts: 0x02 is ECG_8 and 0x03 is
        	// ECG_4.
        	ecgType=ECG_TYPE.ECG_8;
        	break;
		case 0x03:
        	ecgType=ECG_TYPE.ECG_4;
        	break;
        	default:
        		ecgType=null;
        	break;
		}

		boolean isAcc = false;
		boolean isTemp = false;
		if (acc != null) isAcc = true;//有加速度
		if (temp != null) isTemp = true;//有体温

		BTA_DATA_TYPE extType= BTA_DATA_TYPE.BAT_TEMP_ACC;
        if (isAcc && isTemp) {
            extType = BTA_DATA_TYPE.BAT_TEMP_ACC;
        } else if (isAcc && !isTemp) {
        	extType = BTA_DATA_TYPE.BAT_ACC;
        } else if (!isAcc && isTemp) {
            extType = BTA_DATA_TYPE.BAT_TEMP;
        } else { //0
        	// With no extra streams the result is BAT, whereas the device-reply path uses NO in
        	// this case.
        	extType = BTA_DATA_TYPE.BAT;
        }
        
        if (isAcc) {//加速度额外数据
        	// Codes 0–3 map to 0, 5, 25 and 50 Hz. Any other code leaves the rate at 0.
        	switch (acc.sample) {
				case 0x00:
					accSampleRateHz = 0;
					break;
				case 0x01:
					accSampleRateHz = 5;
					break;
				case 0x02:
					accSampleRateHz = 25;
					break;
				case 0x03:
					accSampleRateHz = 50;
					break;
			}
		}
		
		int flashMaxSizeMB=0;
		int flashPageSize=0;
		DEVICE_TYPE deviceType = DeviceType.DEVICE_TYPE.A05;
		// Gain is fixed at 200 and the device type at A05. Flash size and page size stay 0, so
		// getFlashBlockNum and getUsedPercent throw on this collector.
		Collector collector = new Collector(ecgType, mainSampleRateHz, 200,
											extType,flashMaxSizeMB, flashPageSize, deviceType);
		collector.hasAcc = isAcc;
		collector.hasBat = false;
		collector.hasTemp = isTemp;
		collector.direction =0;
		collector.extSamplingFrequency = accSampleRateHz;
		return collector;
	}
}
