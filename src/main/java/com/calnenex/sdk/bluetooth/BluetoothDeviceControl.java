/*
 * Abstract MyDevice that requires subclasses to connect over Bluetooth to a given address string.
 */
package com.calnenex.sdk.bluetooth;

import com.valbedor.common.MyDevice;

public abstract class BluetoothDeviceControl extends MyDevice {

	public abstract void connectBluetooth(String address);
}
