/*
 * Commands to query and switch the device's filter on or off.
 */
package com.valbedor.common;

/**
 * 与设备有关的控制指令
 */
public interface DeviceCommandApi {
	boolean getIsOpen0_5Filter();
	boolean readFilterState();
	void setFilterOpen(boolean isOpen);
}
