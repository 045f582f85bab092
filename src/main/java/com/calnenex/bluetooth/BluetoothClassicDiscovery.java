/*
 * Searches for classic Bluetooth devices through the system broadcasts: startDiscovery registers a
 * receiver for found, started and finished and asks the adapter to search, and the receiver or
 * stopDiscovery unregisters it again. Events go out through the base class notify methods.
 * Finished is sent only by whichever caller's unregister returns true, so it comes once per
 * registration. The discoveryStarted flag keeps the finished broadcast of a search cancelled by
 * this start from ending the new search.
 */
package com.calnenex.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 经典蓝牙搜索：系统广播 ACTION_FOUND 报告设备，ACTION_DISCOVERY_FINISHED 结束一次搜索
 */
@SuppressLint("MissingPermission")
public class BluetoothClassicDiscovery extends BluetoothDiscovery {

    /**
     * Guarded by the object lock, so unregister can succeed only once for each registration.
     */
    private boolean registered = false;

    /** 可否接受 finished；本次开始时取消了进行中的搜索，则等到本次的 ACTION_DISCOVERY_STARTED，之前的 finished 广播忽略 */
    private volatile boolean discoveryStarted = false;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // RSSI comes as a short extra; Short.MIN_VALUE is passed on when the extra is
                // absent.
                int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                if (device != null) {
                    notifyFound(device, rssi);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                discoveryStarted = true;
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // If unregister returns false, stopDiscovery or a failed start has already sent
                // finished, so it is not sent a second time.
                if (discoveryStarted && unregister()) {
                    notifyFinished();
                }
            }
        }
    };

    public BluetoothClassicDiscovery(Context context) {
        super(context);
    }

    /**
     * 已在搜索时重新开始；蓝牙不可用或系统拒绝搜索时立即 finished
     */
    @Override
    public synchronized void startDiscovery() {
        // Only a search cancelled here sends a stale finished; then wait for the new one's started.
        discoveryStarted = mBluetoothAdapter == null || !mBluetoothAdapter.isDiscovering();
        // Cancelling makes the system send finished for the old search; discoveryStarted stays
        // false until the new search's started broadcast arrives.
        if (!discoveryStarted) {
            mBluetoothAdapter.cancelDiscovery();
        }
        if (!registered) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            appContext.registerReceiver(mReceiver, filter);
            registered = true;
        }
        notifyStart();
        // When there is no adapter or the system refuses to search, the receiver is removed and
        // finished follows start at once.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.startDiscovery()) {
            unregister();
            notifyFinished();
        }
    }

    @Override
    public synchronized void stopDiscovery() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }
        // The receiver is registered only while a search is running, so stopping an idle search
        // sends no finished.
        if (unregister()) {
            notifyFinished();
        }
    }

    /** 返回这次是否真的注销了（即有一次搜索在进行） */
    private synchronized boolean unregister() {
        if (!registered) {
            return false;
        }
        registered = false;
        appContext.unregisterReceiver(mReceiver);
        return true;
    }
}
