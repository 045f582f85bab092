/*
 * Decodes a device's six-value parameter block into lead, sampling, gain, flash, acceleration and
 * link capabilities held in public fields. init clears the fields, lets ecgType fill defaults for
 * the reported ECG type through the set* helpers, then converts the sample, gain and flash codes
 * with the static lookup tables, and finally lets the device type override link and sensor flags.
 * initOk is true only when every step gets through; a rejected code returns false early and leaves
 * whatever was set before it.
 */
package com.valbedor.protocol.bytestream;

import android.util.Log;

/**
 * 设备型号信息
 *
 */
public class DeviceModelInfo {
	//0 vad, 1 3Lead, 2 12Lead
	public int leadType = 0;
	//1 req, 3 req, 12 req
	public int leadNum = 0;
	/**
	 * 肢体导联道数+循环的导联道数
	 */
	public int channelNum = 0;
	/**
	 * 导联名字
	 */
	public String[] leadName = null;
	/**
	 * 起搏标记
	 */
	public boolean isPacemaker = false;
	//ecg sample rate, hz
	public int sampleRateHz = 0;
	//acc sample rate
	public int accSampleRateHz = 0;
	//ecg gain
	public int gain = 0;
	//flash once write page byte num
	public int flashPageByte = 0;
	//flash size MB
	public int flashSizeMB = 0;
	//0 手持机,1 心电机,2 usb模块
	public int deviceType = 0;
	//传感器方向
	public int accModelDirection = 0;
	
	public boolean isBluetoothClassic = false;
	public boolean isBluetoothLE = false;
	public boolean isUsb = false;
	public boolean isEcg = false;
	public boolean isTemp = false;
	public boolean isAcc = false;
	public boolean isBat = false;
	public boolean isTimer = false;
	public boolean isSdcard = false;
	public boolean isFlash = false;
	public boolean isEvent = false;
	
	/**
	 * Set true only at the very end of init; every early return sets it back to false.
	 */
	public boolean initOk = false;
	
	/**
	 * Resets only the fields listed; channelNum, leadName and isPacemaker are rewritten by ecgType
	 * for every accepted type, while accSampleRateHz, deviceType and accModelDirection are
	 * rewritten later in a successful init.
	 */
	private void clear() {
		leadType = 0;
		leadNum = 0;
		sampleRateHz = 0;
		gain = 0;
		flashPageByte = 0;
		flashSizeMB = 0;
		isBluetoothClassic = false;
		isBluetoothLE = false;
		isUsb = false;
		isEcg = false;
		isTemp = false;
		isAcc = false;
		isBat = false;
		isTimer = false;
		isFlash = false;
		isSdcard = false;
		initOk = false;
	}
	
	/**
	 * 初始化
	 * @param mEcgParam 设备基本信息,共6组
	 * @return 是否初始化成功
	 */
	public boolean init(short[] mEcgParam) {
		// Expects at least six entries in this order: ECG type, sample-rate code, gain code,
		// flash/acc code, device type, sensor direction; a shorter array throws
		// ArrayIndexOutOfBoundsException.
		clear();
		int index = 0;
		int mEcgType = mEcgParam[index++];
		// An unknown type leaves every field at its cleared value and returns false.
		boolean isKnownType = ecgType(mEcgType);
		if(isKnownType == false) {
			initOk = false;
			Log.d(getClass().getSimpleName(), "---init---unknown ecgType:"+mEcgType);
			return initOk;
		} else {
			leadType = mEcgType;
		}
		
		int mEcgSample = mEcgParam[index++];
		int sampleRate = getEcgSampleValue(mEcgSample);
		// Unlisted sample codes map to 0 and fail init, while code 0x7f maps to 127 and passes.
		if(sampleRate == 0) {
			initOk = false;
			return initOk;
		} else {
			sampleRateHz = sampleRate;
		}
		
		int mEcgGain = mEcgParam[index++];
		int ecgGain = getEcgGainValue(mEcgGain);
		// Unlisted codes and 0x7f both map to 0, so either one fails init.
		if(ecgGain == 0) {
			initOk = false;
			return initOk;
		} else {
			gain = ecgGain;
		}
		
		int mFlash = mEcgParam[index++];
		// The raw fourth value is kept because it feeds both Command.getFlash here and
		// Command.getAccSample below.
		int mAcc = mFlash;
		mFlash = Command.getFlash(mFlash);
		int[] flash = getFlashSizeValue(mFlash);
		int _flashSizeMB = 0;
		int _flashPageByte = 0;
		// An unlisted flash code gives null and leaves both flash fields at 0 without failing
		// init; code 0x3 gives 1024 MB with 2048-byte pages.
		if(flash != null) {
			_flashSizeMB = flash[0];
			_flashPageByte = flash[1];
		}
		flashSizeMB = _flashSizeMB;
		flashPageByte = _flashPageByte;

		// isAcc here reflects only the ecg type. The device type switch below may change isAcc
		// afterwards; the handheld case computes accSampleRateHz when it enables acc.
		if(isAcc) {
			accSampleRateHz = getAccSampleValue(Command.getAccSample(mAcc));
		} else {
			accSampleRateHz = 0;
		}
		/**
		 * 设备类型
		 */
		int deviceType = mEcgParam[index++];
		switch(deviceType) {
		// A handheld always reports acceleration, so its rate is computed here when the ECG type
		// had acceleration off; both Bluetooth links are turned on.
		case 0: //手持机
			leadNum = 1;
			isEcg = true;
			isTemp = false;
			if(!isAcc) {
				accSampleRateHz = getAccSampleValue(Command.getAccSample(mAcc));
			}
			isAcc = true;
			isBat = true;
			isTimer = false;
			
			isBluetoothClassic = true;
			isBluetoothLE = true;
			isUsb = false;
			break;
		// The USB module drops acceleration, battery and Bluetooth and uses USB only;
		// accSampleRateHz keeps whatever value was set above.
		case 2: //usb模块
			leadNum = 1;
			isEcg = true;
			isTemp = false;
			isAcc = false;
			isBat = false;
			isTimer = false;
			
			isBluetoothClassic = false;
			isBluetoothLE = false;
			isUsb = true;
			break;
		// The electrocardiograph, and any device type not listed, keeps the ECG-type defaults
		// unchanged.
		case 1: //心电机
			break;
		}
		this.deviceType = deviceType;
		int mAccModelDirection = mEcgParam[index];
		this.accModelDirection = mAccModelDirection;
		index++;
		
		initOk = true;
		return initOk;
	}
	
	/**
	 * Applies the defaults for types 0 to 10 and returns true; any other value returns false
	 * without touching fields. For example, type 2 gives 12 leads over 8 channels named I, II and
	 * V1 to V6, with Bluetooth classic and LE, acceleration and battery.
	 */
	private boolean ecgType(int mEcgType) {
		boolean ecgType = true;
		switch(mEcgType) {
		case 0: //vad 无起搏
			setEcgParam(1, 1, new String[]{"Ecg"});
			setConnectType(true, true, false);
			setExtendParam(false, true);
			setFunction(true, false, false, false);
			break;
		case 1: //3 lead 无起搏
			setEcgParam(3, 3, new String[]{"I", "II", "V5"});
			setConnectType(true, true, false);
			setExtendParam(false, true);
			setFunction(true, false, false, false);
			break;
		case 2: //12 lead 无起搏
			setEcgParam(12, 8, new String[]{"I", "II", "V1", "V2", "V3", "V4", "V5", "V6"});
			setConnectType(true, true, false);
			setExtendParam(false, true);
			setFunction(true, false, false, false);
			break;
		case 3: // 肥胖管理 resp取ecg值
			setEcgParam(1, 1, new String[]{"ECG"});
			setConnectType(false, false, true);
			setExtendParam(false, false);
			setFunction(false, false, false, false);
			break;
		case 4: //Pad3 
			setEcgParam(8, 4, new String[]{"I", "II", "V1", "V5"}, true);
			setConnectType(true, true, false);
			setExtendParam(false, true);
			setFunction(true, true, false, true);
			break;
		case 5: //睡眠心率
			setEcgParam(1, 1, new String[]{"ECG"});
			setConnectType(false, false, true);
			setExtendParam(false, false);
			setFunction(false, false, false, false);
			break;
		case 6: //医生检测心电
			setEcgParam(1, 1, new String[]{"ECG"});
			setConnectType(false, false, true);
			setExtendParam(false, false);
			setFunction(false, false, false, false);
			break;
		case 7: //V5
			setEcgParam(3, 2, new String[]{"I", "II"}, true);
			setConnectType(true, true, false);
			setExtendParam(false, true);
			setFunction(true, true, false, true);
			break;
		case 8: //V4
			setEcgParam(8, 4, new String[]{"I", "II", "V1", "V5"}, true);
			setConnectType(true, true, false);
			setExtendParam(false, true);
			setFunction(true, true, false, true);
			break;
		case 9: //V4 12L
			setEcgParam(12, 8, new String[]{"I", "II", "V1", "V2", "V3", "V4", "V5", "V6"});
			setConnectType(true, true, false);
			setExtendParam(false, true);
			setFunction(true, true, false, true);
			break;
		case 10: //动态心电验证程序
			setEcgParam(1, 1, new String[]{"ECG"});
			setConnectType(true, true, false);
			setExtendParam(false, false);
			setFunction(true, false, false, false);
			break;
		default:
			ecgType = false;
			break;
		}
		return ecgType;
	}
	
	private void setEcgParam(int leadNum, int channelNum, String[] leadName) {
		setEcgParam(leadNum, channelNum, leadName, false);
	}
	
	/**
	 * Every accepted type marks ECG as present; channelNum can be below leadNum, as in type 4 with
	 * 8 leads but 4 channels.
	 */
	private void setEcgParam(int leadNum, int channelNum, String[] leadName, boolean pacemaker) {
		isEcg = true;
		this.leadNum = leadNum;
		this.channelNum = channelNum;
		this.leadName = leadName;
		this.isPacemaker = pacemaker;
	}
	
	private void setConnectType(boolean Bluetooth, boolean BluetoothLE, boolean usb) {
		this.isBluetoothClassic = Bluetooth;
		this.isBluetoothLE = BluetoothLE;
		this.isUsb = usb;
	}
	
	private void setExtendParam(boolean temp, boolean acc) {
		this.isTemp = temp;
		this.isAcc = acc;
	}
	
	/**
	 * Argument order is battery, timer, flash, SD card; types 4, 7, 8 and 9 turn on battery, timer
	 * and SD card.
	 */
	private void setFunction(boolean bat, boolean timer, boolean flash, boolean sdcard) {
		this.isBat = bat;
		this.isTimer = timer;
		this.isFlash = flash;
		this.isSdcard = sdcard;
	}
	
	/**
	 * 获取机身存储容量大小
	 * @param valueCode 0xf外部接口,0x0 8MB,0x1 16MB,0x2 32MB, 0x3 1024MB
	 * @return int{size MB, page byte num}
	 */
	public static int[] getFlashSizeValue(int valueCode) {
		// Returns {size MB, page bytes}, or null for any code not listed; 0xf gives zeros.
		int[] flashSize = null;
		switch(valueCode) {
		case 0x0:
			flashSize = new int[]{8, 256};
			break;
		case 0x1:
			flashSize = new int[]{16, 256};
			break;
		case 0x2:
			flashSize = new int[]{32, 256};
			break;
		case 0x3:
			flashSize = new int[]{1024, 2048};
			break;
		case 0xf:
			flashSize = new int[]{0, 0};
			break;
		}
		return flashSize;
	}
	
	public static int getAccSampleValue(int valueCode) {
		// Code 0x0 gives 50 Hz, 0x1 gives 25 Hz and anything else 0.
		int value = 0;
		switch(valueCode) {
		case 0x0:
			value = 50;
			break;
		case 0x1:
			value = 25;
			break;
		}
		return value;
	}

	/**
	 * 获取增益值
	 * @param valueCode 0x7f外部接口
	 * @return 增益
	 */
	public static int getEcgGainValue(int valueCode) {
		int value = 0;
		switch(valueCode) {
		case 0x0:
			value = 200;
			break;
		case 0x1:
			value = 250;
			break;
		case 0x2:
			value = 400;
			break;
		case 0x3:
			value = 500;
			break;
		case 0x7f:
			value = 0;
			break;
		}
		return value;
	}
	
	/**
	 * 获取采样率值
	 * @param valueCode 0x7f外部接口
	 * @return Hz
	 */
	public static int getEcgSampleValue(int valueCode) {
		int value = 0;
		switch(valueCode) {
		case 0x0:
			value = 100;
			break;
		case 0x1:
			value = 128;
			break;
		case 0x2:
			value = 200;
			break;
		case 0x3:
			value = 256;
			break;
		case 0x4:
			value = 500;
			break;
		case 0x5:
			value = 512;
			break;
		case 0x7f:
			value = 127;
			break;
		}
		return value;
	}
}
