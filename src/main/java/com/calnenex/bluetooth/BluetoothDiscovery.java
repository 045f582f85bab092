/*
 * Holds the application context and the default adapter, which is null on a device without
 * Bluetooth, along with one callback. Subclasses implement startDiscovery and stopDiscovery and
 * report through notifyStart, notifyFound and notifyFinished, which forward to that callback.
 */
package com.calnenex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * 蓝牙设备搜索的基类：经典蓝牙见 BluetoothClassicDiscovery，蓝牙4.0见 BluetoothLeDiscovery
 */
public abstract class BluetoothDiscovery {

    public interface BluetoothDiscoveryCallback {
        void start();

        void foundNewDevice(BluetoothDevice device, int RSSI);

        void finished();
    }

    protected final Context appContext;
    protected final BluetoothAdapter mBluetoothAdapter;
    /**
     * With a null callback, every notify method does nothing, so events sent before setCallBack
     * are lost.
     */
    protected BluetoothDiscoveryCallback mCallback;

    public BluetoothDiscovery(Context context) {
        // The application context is kept rather than the one passed in, so receivers a subclass
        // registers do not hold on to a shorter-lived context.
        appContext = context.getApplicationContext();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void setCallBack(BluetoothDiscoveryCallback callback) {
        mCallback = callback;
    }

    public boolean hasBluetoothAdapter() {
        return mBluetoothAdapter != null;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public abstract void startDiscovery();

    public abstract void stopDiscovery();

    protected void notifyStart() {
        if (mCallback != null) {
            mCallback.start();
        }
    }

    protected void notifyFound(BluetoothDevice device, int rssi) {
        if (mCallback != null) {
            mCallback.foundNewDevice(device, rssi);
        }
    }

    protected void notifyFinished() {
        if (mCallback != null) {
            mCallback.finished();
        }
    }
}
