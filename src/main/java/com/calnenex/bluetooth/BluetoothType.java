/*
 * Plain holder with public fields; nothing is checked, so macAddress may be null.
 */
package com.calnenex.bluetooth;

/**
 * 要连接的蓝牙设备：mac地址和类型（BluetoothDevice.getType() 的值）
 */
public class BluetoothType {
    public String macAddress;
    public int bluetoothType;
}
