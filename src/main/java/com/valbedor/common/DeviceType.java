/*
 * Fixed capability sets for the three device models, each identified by a byte code. Each
 * DEVICE_TYPE enum constant holds one DeviceType built from its arguments, and getType maps a code
 * back to the enum constant.
 */
package com.valbedor.common;

/**
 * 设备具备的功能
 */
public class DeviceType {

	public static final byte DEVICE_TYPE_A04=0;
	public static final byte DEVICE_TYPE_A05=1;
	public static final byte DEVICE_TYPE_USB=2;

	public boolean hasTimer = false;
	/**
	 * Instance defaults are replaced in every instance by the constructor; only the enum creates
	 * instances.
	 */
	public boolean checkEventId = true;
	public byte deviceType = -1;
	public boolean hasAcc = false;
	public boolean hasBat = false;
	public boolean hasFlash = false;
	public boolean hasTemp = false;


	public enum DEVICE_TYPE{
		A04(DEVICE_TYPE_A04, false, true,true,true,false,false),
		A05(DEVICE_TYPE_A05, true, true,false,false,false,false),
		USB(DEVICE_TYPE_USB, false, false,false,false,false,false);

		final DeviceType typeInfo;
		DEVICE_TYPE(byte deviceType, boolean hasTimer,boolean checkEventId,boolean hasAcc,boolean hasBat,boolean hasFlash,boolean hasTemp){
			typeInfo = new DeviceType(deviceType,hasTimer, checkEventId,hasAcc,hasBat,hasFlash,hasTemp);
		}
		public DeviceType getType() {
			return typeInfo;
		}
	}

	DeviceType(byte type, boolean hasTimer,boolean checkEventId,boolean hasAcc,boolean hasBat,boolean hasFlash,boolean hasTemp){
		this.deviceType=type;
		this.hasTimer = hasTimer;
		this.checkEventId = checkEventId;
		// Only the type code, timer and event-id flags come from the arguments. The acceleration,
		// battery, flash and temperature flags are always set to false here.
		this.hasAcc = false;
		this.hasBat = false;
		this.hasFlash = false;
		this.hasTemp = false;
	}

	/**
	 * Codes 0, 1 and 2 give A04, A05 and USB. Any other code gives null.
	 */
	public static DEVICE_TYPE getType(int deviceType){
		DEVICE_TYPE type;
		switch(deviceType){
			case DEVICE_TYPE_A04:
				type=DEVICE_TYPE.A04;
				break;
			case DEVICE_TYPE_A05:
				type=DEVICE_TYPE.A05;
				break;
			case DEVICE_TYPE_USB:
				type = DEVICE_TYPE.USB;
				break;
			default:
				type = null;
				break;
		}
		return type;
	}

}
