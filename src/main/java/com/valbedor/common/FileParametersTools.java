/*
 * Translates between recording settings and the numeric type descriptors kept in a file header.
 * The Collector-based getTypeInfo builds TypeInfo entries for each channel that is switched on,
 * and the Header-based one reads them back and files each one under the string key that getKey
 * picks from its id. The sample-rate helpers map rates to byte codes and back through small lookup
 * tables, returning -1 for anything not listed. The remaining helpers format millisecond
 * timestamps as text.
 */
package com.valbedor.common;

import android.text.format.Time;
import android.util.Log;

import com.valbedor.file.Header;
import com.valbedor.file.Reader;
import com.valbedor.file.TypeInfo;
import com.valbedor.file.exception.UnknowFileException;
import com.valbedor.file.exception.UnsupportedVersionException;
import com.valbedor.param.ecg.EcgConstant;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * 文件参数类型数据
 * 
 */
public class FileParametersTools {

	/***************Start 数据类型*********************************************************/
	public static final String KEY_TYPE_INFO_ACCELERATE = "KEY_TYPE_INFO_ACCELERATE";
	public static final String KEY_TYPE_INFO_ACCELERATE_ANALYSIS = "KEY_TYPE_INFO_ACCELERATE_ANALYSIS";
	public static final String KEY_TYPE_INFO_ECG = "KEY_TYPE_INFO_ECG";
	public static final String KEY_TYPE_INFO_ECG_ANALYSIS = "KEY_TYPE_INFO_ECG_ANALYSIS";
	public static final String KEY_TYPE_INFO_EVENT = "KEY_TYPE_INFO_EVENT";
	public static final String KEY_TYPE_INFO_TEMPERATURE = "KEY_TYPE_INFO_TEMPERATURE";
	
	/**
	 * Gives ECG package ids 0x00 to 0x03, the same range that getKey files under
	 * KEY_TYPE_INFO_ECG, so the two must stay in step; a constant not listed here keeps -1.
	 */
	public static byte getEcgPackageId(EcgConstant.ECG_TYPE ecgType)
	{
		byte packageid=-1;
		switch(ecgType)
		{
		case ECG_1:
			packageid = 0x00;
			break;
		case ECG_3:
			packageid = 0x01;
			break;
		case ECG_8:
			packageid =0x02;
			break;
		case ECG_4:
			packageid =0x03;
			break;
		}
		return packageid;
	}
	/**
	 * 获取4个文件头矩阵型信息
	 * 
	 * @param collector 实时工作组装的结构体，包含4个文件类型和相关参数
	 */
	public static HashMap<String, TypeInfo> getTypeInfo(Collector collector) {
		// An entry is added only when the collector has that channel, so a missing key means the
		// channel is off. ECG and ECG analysis are always added together and share one sample
		// code.
		HashMap<String, TypeInfo> dataTypeArray = new HashMap<String, TypeInfo>();
		/** 心电 */
		if(collector.getmEcgType()!=null){
			TypeInfo ecgType = new TypeInfo();
			byte ecgPackageId = getEcgPackageId(collector.getmEcgType());
			byte sampleType = getSampleRateType(collector.getmEcgSamplingFrequency());
			byte ecgGain = getEcgGainType(collector.getmEcgGain());
			Log.d("FileParametersTools", "---getTypeInfo---collector.getmEcgSamplingFrequency():"+collector.getmEcgSamplingFrequency()+",sampleType:"+sampleType);
			ecgType.id = ecgPackageId;
			ecgType.gain = ecgGain;
			ecgType.compress = 0;
			// These are fixed descriptor values; the gain comes from getEcgGainType, which returns
			// 1 whatever it is given.
			ecgType.precision = 12;
			ecgType.voltage = 3;
			ecgType.sample = sampleType;
			dataTypeArray.put(FileParametersTools.KEY_TYPE_INFO_ECG, ecgType);
			/** 心电跳动帧数信息 */
			TypeInfo ecgAnaType = new TypeInfo();
			ecgAnaType.id = 0x17;
			ecgAnaType.gain = 0;
			ecgAnaType.compress = 0;
			ecgAnaType.precision = 0;
			ecgAnaType.voltage = 0;
			byte analysisSampleType = sampleType;
			ecgAnaType.sample = analysisSampleType;
			dataTypeArray.put(KEY_TYPE_INFO_ECG_ANALYSIS, ecgAnaType);
		}
		/** 3轴加速度 */
		if (collector.ismHasAcc()) {
			// A rate other than 5, 25 or 50 Hz becomes sample code -1 in the descriptor.
			byte accSampleType = getAccSampleRateType(collector.getmExtSamplingFrequency());
			TypeInfo accType = new TypeInfo();
			accType.id = 0x16;
			accType.gain = 0;
			accType.compress = 0;
			accType.precision = 1;
			accType.voltage = 0;
			accType.sample = accSampleType;
			dataTypeArray.put(KEY_TYPE_INFO_ACCELERATE, accType);
			TypeInfo movingType = new TypeInfo();
			movingType.id = 0x19;
			movingType.gain = 0;
			movingType.compress = 0;
			movingType.precision = 1;
			movingType.voltage = 0;
			movingType.sample = 0;
			dataTypeArray.put(KEY_TYPE_INFO_ACCELERATE_ANALYSIS, movingType);
		}
		/** 皮肤温度 */
		if (collector.ismHasTemp()) {
			TypeInfo tempType = new TypeInfo();
			tempType.id = 0x15;
			tempType.gain = 0;
			tempType.compress = 0;
			tempType.precision = 0;
			tempType.voltage = 0;
			tempType.sample = 1;
			dataTypeArray.put(KEY_TYPE_INFO_TEMPERATURE, tempType);
		}
		EcgConstant.BTA_DATA_TYPE dataType = collector.getmExtDataType();
		return dataTypeArray;
	}
 
	/**
	 * 获取文件头心电文件的类型
	 * 
	 * @param header
	 */
	public static HashMap<String, TypeInfo> getTypeInfo(Header header) {
		HashMap<String, TypeInfo> dataTypeArray = new HashMap<String, TypeInfo>();
		// Returns null rather than an empty map when the header has no id array. dataTypeNum must
		// not exceed the length of any of the parallel arrays, or the indexing throws
		// ArrayIndexOutOfBoundsException.
		if (header.dataTypeArrayIds == null) {
			return null;
		}
		for (int i = 0; i < header.dataTypeNum; i++) {
			TypeInfo typeInfo = new TypeInfo();
			typeInfo.id = header.dataTypeArrayIds[i];
			typeInfo.gain = header.dataTypeArrayGain[i];
			typeInfo.compress = header.dataTypeArrayCompress[i];
			typeInfo.precision = header.dataTypeArrayPrecision[i];
			typeInfo.voltage = header.dataTypeArrayVoltage[i];
			typeInfo.sample = header.dataTypeArraySample[i];
			// Ids that share a key overwrite earlier entries. Ids that getKey does not map, 0x18
			// among them, go under the null key, which HashMap accepts, so they replace one
			// another as well.
			dataTypeArray.put(getKey(typeInfo.id), typeInfo);
		}
		return dataTypeArray;
	}
	/** 获取消息类型 */
	public static String getKey(int id)
	{
		// 0x18 and any id without a case fall through with null.
		String key = null;
		switch(id)
		{
		case 0x00:
		case 0x01:
		case 0x02:
		case 0x03:
			key = KEY_TYPE_INFO_ECG;
			break;
		case 0x17:
			key = KEY_TYPE_INFO_ECG_ANALYSIS;
			break;
		case 0x16:
			key = KEY_TYPE_INFO_ACCELERATE;
			break;
		case 0x18:
			break;
		case 0x19:
			key = KEY_TYPE_INFO_ACCELERATE_ANALYSIS;
			break;
		case 0x15:
			key = KEY_TYPE_INFO_TEMPERATURE;
			break;
		case 0x1A:
			key = KEY_TYPE_INFO_EVENT;
			break;
		}

		return key;
	}
	/**
	 * 从文件中获取的到文件的日期
	 * 
	 * @param filePath
	 * @return
	 * @throws UnknowFileException
	 * @throws UnsupportedVersionException
	 * @throws IOException
	 */
	private static String getFilePathInHead(String filePath)
			throws UnknowFileException, UnsupportedVersionException,
			IOException {
		// Opens the file, formats its header recordTime as year-month-day through timeLong2String,
		// and closes the reader.
		String returnMonitorDateDir = null;
		Reader mFileReader = new Reader();
		mFileReader.open(filePath);
		returnMonitorDateDir = timeLong2String(mFileReader.getmHeader()
				.recordTime, YMD);
		mFileReader.close();
		return returnMonitorDateDir;
	}
	/**
	 * 获取心电图采样率类型
	 * 
	 */
	public static byte getSampleRateType(int sampleRate) {
		// The rate is looked up by its decimal text, so 256 becomes "256" and gives 0x03, while
		// 250 is absent and gives -1. getSampleRateValue holds the reverse table, so the two must
		// change together.
		HashMap<String, Byte> map = new HashMap<String, Byte>();
		map.put("100", (byte) 0x00);// 100Hz
		map.put("128", (byte) 0x01);// 128Hz
		map.put("200", (byte) 0x02);// 200Hz
		map.put("256", (byte) 0x03);// 256Hz
		map.put("500", (byte) 0x04);// 500Hz
		Byte returnRateType = map.get(sampleRate + "");
		if (returnRateType != null) {
			return returnRateType;
		}
		return (byte) -1;
	}

	/**
	 * 获取加速度采样率类型
	 * 
	 * @param sampleRate
	 * @return
	 */
	public static byte getAccSampleRateType(int sampleRate) {
		// Codes 0x01, 0x02 and 0x03 stand for 5, 25 and 50 Hz; getAccSampleRateValue reverses the
		// same pairs.
		HashMap<String, Byte> map = new HashMap<String, Byte>();
		map.put("25", (byte) 0x02);
		map.put("5", (byte) 0x01);
		map.put("50", (byte) 0x03);
		Byte returnRateType = map.get(sampleRate + "");
		if (returnRateType != null) {
			return returnRateType;
		}
		return (byte) -1;
	}
	/**
	 * 获取加速度采样率
	 * 
	 * @param sampleRateType
	 * @return
	 */
	public static int getAccSampleRateValue(byte sampleRateType) {
		// The byte argument is autoboxed to Byte to match the keys, so (byte) 0x03 returns 50 and
		// any unlisted code returns -1.
		HashMap<Byte, Integer> map = new HashMap<Byte, Integer>();
		map.put((byte) 0x02, 25);
		map.put((byte) 0x01, 5);
		map.put((byte) 0x03, 50);
		Integer returnRate = map.get(sampleRateType);
		if (returnRate != null) {
			return returnRate;
		}
		return -1;
	}
	/**
	 * 获取心电图采样率
	 * 
	 */
	public static int getSampleRateValue(byte sampleRateType) {
		HashMap<Byte, Integer> map = new HashMap<Byte, Integer>();
		map.put((byte) 0x00, 100);// 100Hz
		map.put((byte) 0x01, 128);// 128Hz
		map.put((byte) 0x02, 200);// 200Hz
		map.put((byte) 0x03, 256);// 256Hz
		map.put((byte) 0x04, 500);// 500Hz
		Integer returnRate = map.get(sampleRateType);
		if (returnRate != null) {
			return returnRate;
		}
		return -1;
	}
	// **************Start Date Times Formats********************************************************/
		public static final String RR_NAME_YMDHMS = "%Y-%m-%d_%H%M%SZ";
		public static final String YMD = "%Y-%m-%d";
		public static final String HMS = "%H-%M-%S";
		public static final String YMD_HMS = "%Y-%m-%d %H:%M:%S";
		// **************End Date Times Formats********************************************************/
	/** --------------------------------普通时间转换---------- *//**
	 * 将时间戳转换为时间
	 */

	public static String timeLong2String(long timeLong, String dateTimeFormat) {
		// Time.set(long) takes milliseconds since the epoch and interprets them in the Time
		// object's zone, which is the device's default zone.
		Time time = new Time();
		time.set(timeLong);
		return time.format(dateTimeFormat);
	}
	/**
	 * 将时间戳转换为GMT+0的标准格式时间，之后把默认时区设为GMT+8
	 * 
	 * @param recordTime
	 * @return
	 */
	public static String time2Standard(long recordTime) {
		// The formatter is given the GMT zone, so its output is in GMT+0. Time 0 gives
		// "1970-01-01T00:00:00+0000". The process-wide default zone is not changed.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		format.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
		return format.format(recordTime);
	}
	/**
	 * 将当前时间转换为时间
	 * 
	 * @param currentTime
	 * @return
	 */
	public static String time2Local(long currentTime) {
		// Uses the default time zone and locale, so the same timestamp can render differently from
		// one device to another.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date(currentTime);
		return format.format(date);
	}
	/**
	 * 获取心电增益类型
	 * 
	 * @param ecgType
	 * @return
	 */
	public static byte getEcgGainType(int ecgType) {
		// Ignores its argument and returns gain code 1.
		return (byte)1;
	}
}
