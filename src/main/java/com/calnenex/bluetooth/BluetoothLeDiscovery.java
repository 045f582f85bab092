/*
 * Runs a BLE scan through the adapter's LeScanCallback API. The scan ends after SCAN_PERIOD_MS
 * through a main-looper handler, or earlier through stopDiscovery. A set of addresses seen in the
 * current scan drops repeats, and the scanning flag, checked under the object lock, drops results
 * that arrive after the scan has stopped. Calling startDiscovery during a scan ends the old scan
 * without finished and starts over.
 */
package com.calnenex.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;

/**
 * 蓝牙4.0(BLE)搜索：扫描 SCAN_PERIOD_MS 后自动结束，每个设备在一次扫描中只报告一次
 */
@SuppressLint("MissingPermission")
public class BluetoothLeDiscovery extends BluetoothDiscovery {

    private static final long SCAN_PERIOD_MS = 10000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Cleared on each start; touched only under this object's lock.
     */
    private final HashSet<String> found = new HashSet<String>();
    private boolean scanning = false;

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            boolean isNew;
            synchronized (BluetoothLeDiscovery.this) {
                // add returns false for an address already seen, so each device is reported once
                // per scan.
                isNew = scanning && found.add(device.getAddress());
            }
            if (isNew) {
                // Notified outside the lock, so the callback does not run while this object is
                // locked.
                notifyFound(device, rssi);
            }
        }
    };

    private final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stopDiscovery();
        }
    };

    public BluetoothLeDiscovery(Context context) {
        super(context);
    }

    @Override
    public synchronized void startDiscovery() {
        // A restart stops the old scan without notifyFinished; the caller sees start again
        // instead.
        if (scanning) {
            stopScan();
        }
        found.clear();
        notifyStart();
        // On failure, finished follows start at once and scanning stays false, so a later
        // stopDiscovery sends nothing.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.startLeScan(mLeScanCallback)) {
            notifyFinished();
            return;
        }
        scanning = true;
        mHandler.postDelayed(stopRunnable, SCAN_PERIOD_MS);
    }

    @Override
    public synchronized void stopDiscovery() {
        if (scanning) {
            stopScan();
            notifyFinished();
        }
    }

    private void stopScan() {
        scanning = false;
        // Removing the pending timeout keeps an old stopRunnable from cutting the next scan short.
        mHandler.removeCallbacks(stopRunnable);
        // The adapter is non-null here, because scanning becomes true only after a successful
        // startLeScan.
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }
}
