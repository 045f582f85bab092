package com.calnenex.usbserial;

/**
 * UsbDriverMaker 列表中的一项：驱动类型与设备的 vendor/product ID
 */
public class UsbSerialDriverId {
	public int driverId;
	public int productId;
	public int vendorId;
}
