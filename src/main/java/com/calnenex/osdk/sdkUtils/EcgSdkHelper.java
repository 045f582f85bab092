/*
 * Static front end over the lower SDK layer that tracks device state in flags: connected,
 * connecting, collection, realCollection, sanning and dataRunning. Listener singletons change
 * these flags through the protected setters, and public methods read them. initSdkHelper must run
 * first, since sdkHelper, controller and collector are set there and most other methods use them.
 * Scanning goes through the classic or BLE discovery managers. connectBluetooth requests a link
 * and marks connecting. startRecord and stopRecord bracket a recording built by EcgCollectHelper.
 * disconnect resets every flag and tells the app through a posted callback.
 */
package com.calnenex.osdk.sdkUtils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.calnenex.bluetooth.BluetoothClassicDiscovery;
import com.calnenex.bluetooth.BluetoothDiscovery;
import com.calnenex.bluetooth.BluetoothLeDiscovery;
import com.calnenex.osdk.EcgOpenApi;
import com.calnenex.osdk.EcgOpenApiCallback;
import com.calnenex.osdk.beans.ConnectErr;
import com.calnenex.osdk.beans.Record;
import com.calnenex.osdk.ecgbrowser.RealTimeEcgBrowser;
import com.calnenex.osdk.util.FileLogUtil;
import com.calnenex.osdk.util.NumUtil;
import com.calnenex.sdk.SdkHelper;
import com.valbedor.common.Collector;
import com.valbedor.common.DeviceConnectControler;
import com.valbedor.common.MyDevice;

import java.io.IOException;
import java.util.HashMap;

/**
 * 主动操作 蓝牙 一些小方法
 */
public class EcgSdkHelper {
    private static final String TAG = EcgSdkHelper.class.getSimpleName();
    /**
     * 设备是否连接上
     */
    private static boolean connected = false;
    /**
     * 设备是否正在连接
     */
    private static boolean connecting = false;
    /**
     * 设备是否在采集数据
     */
    private static boolean collection = false;
    /**
     * 是否处于实际采集状态
     */
    private static boolean realCollection = false;
    /**
     * 蓝牙是否正在扫描
     */
    private static boolean sanning = false;

    private static DeviceConnectControler controller;
    private static Collector collector;

    private static SdkHelper sdkHelper;
    private static BluetoothDiscovery mBluetoothDiscovery;
    private static BluetoothDiscovery mBleBluetoothDiscovery;
    /**
     * Replaced by the collector's bit range in changeCollect.
     */
    public static float bitUV = 1;
    /**
     * Starts at 500 and changes only through setSamplingFrequency; changeCollect does not touch
     * it.
     */
    private static int samplingFrequency = 500;// 当前采样率

    protected static boolean dataRunning;// 是否有数据

    /**
     * 初始化底层sdk
     */
    public static void initSdkHelper(Context context) {
        // The listeners registered below are singletons, so calling this again registers the same
        // instances; the other methods dereference sdkHelper or controller and fail before this
        // has run.
        sdkHelper = SdkHelper.getSdk();
        sdkHelper.setAppContext(context);
        collector = Collector.getShareCollector();
        controller = sdkHelper.getDeviceConnectControler();
        sdkHelper.setOpenBaseLineRebuild(true);// 默认开启基线重建
        // Uses the same device value that connectBluetooth sets before each connection.
        sdkHelper.setDevice(100000);
        controller.setConnectMessage(MyDeviceConnectMessage.getInstance());// 设备连接情况的回调
        controller.setDisplayReadListener(MyDisplayReadListener.getInstance());// 获取实时数据的回调
        controller.setInsertRecordCallback(MyRecordUpdateListener.getInstance());// 记录实时数据的回调
    }

    /**
     * 修改采集 的配置
     */
    public static void changeCollect(Collector inputCollector) {
        FileLogUtil.info(TAG, "ecg采样率:" + inputCollector.getmEcgSamplingFrequency() + ",acc采样率:" + inputCollector.getmExtSamplingFrequency());
        collector = inputCollector;
        // Both the local field and the shared collector are updated, so getCollector and
        // Collector.getShareCollector return the same object.
        Collector.setShareCollector(inputCollector);
        bitUV = inputCollector.getmBitRange();
        try {
            // Failures are only printed, so the new collector and bitUV stay in place even if the
            // lower layer rejected the change.
            sdkHelper.changeCollector();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 手动开始记录<br>
     * 出现异常时返回false
     */
    public static synchronized boolean startRecord() {
        try {
            // The database row is created before the controller starts writing to a file named
            // from the root directory and the record's creation time; any exception on the way
            // returns false with collection cleared.
            Record record = EcgCollectHelper.createRecord();
            long recordId = NumUtil.parseLong(record.id);
            controller.startRecord(recordId, EcgOpenApi.getRootDir() + "/" + record.createRecordTime);
            collection = true;
            FileLogUtil.info(TAG, "手动 开始记录");
            return true;
        } catch (Exception e) {
            FileLogUtil.error(TAG, e);
        }
        collection = false;
        return false;
    }

    /**
     * 手动结束记录<br>
     * 有可能连接都断开了，所以会产生异常
     */
    public static synchronized boolean stopRecord() {
        // Nothing to stop counts as success. The flags are cleared before the controller call, so
        // collection is false even when stopRecord throws.
        if (connected && collection) {// 都为true
            collection = false;
            realCollection = false;
            try {
                controller.stopRecord();
                FileLogUtil.info(TAG, "主动 结束记录");
                return true;
            } catch (IOException e) {
                FileLogUtil.error(TAG, e);
                return false;
            }
        } else {
            return true;
        }
    }

    public static void setDevice(int device) {
        sdkHelper.setDevice(device);
    }

    /**
     * 断开设备连接
     */
    public synchronized static void disconnect(final ConnectErr error) {
        // Acts only while connected or connecting. It stops scanning and the heartbeat, clears all
        // flags, then stops and closes the controller and logs any error. error must be non-null
        // because its message is logged here.
        if (connected || connecting) {
            FileLogUtil.info(TAG, "断开连接--" + error.getMsg());
            stopDiscovery();
            MyDeviceConnectMessage.getInstance().stopRecordHeartbeat();
            setSanning(false);
            setConnecting(false);
            setConnected(false);
            setCollection(false);
            setRealCollection(false);
            setDataRunning(false);

            // Read before closing and captured in a final local so the posted Runnable can call it
            // on the handler's thread.
            final EcgOpenApiCallback.ConnectCallback connectCallback = MyDeviceConnectMessage.getInstance().getConnectCallback();
            try {
                controller.stop();
                controller.close();
            } catch (Exception e) {
                FileLogUtil.error(TAG, e);
            }
            if (connectCallback != null) {
                EcgOpenApi.publicStaticHandle.post(new Runnable() {
                    @Override
                    public void run() {
                        connectCallback.deviceSocketDisconnect(error);
                    }
                });
            }
        } else {
            Log.e("disconnect", "断开连接失败：设备没有连接");
        }
    }

    /**
     * 打开或关闭 0.5hz的抗干扰
     */
    public static void set05hzFilter(boolean open) {
        // Pauses the device stream, waits 200 ms before and after sending the filter setting, then
        // resumes. This blocks the caller for about 400 ms and does nothing when no device is
        // connected.
        MyDevice myDevice = controller.getMyDevice();
        if (myDevice != null && myDevice.isConnected()) {
            myDevice.stop();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            myDevice.setFilterOpen(open);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            myDevice.play();
        }
    }

    /**
     * 返回0.5hz抗干扰打开状态
     */
    public static boolean get05hzFilterIsOpen() {
        // Uses the same stop, wait and play bracket, blocking for 400 to 600 ms. It returns the
        // device's filter flag only when readFilterState succeeds and false otherwise.
        MyDevice myDevice = controller.getMyDevice();
        boolean isOpen = false;
        if (myDevice != null && myDevice.isConnected()) {
            myDevice.stop();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (myDevice.readFilterState()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                isOpen = myDevice.getIsOpen0_5Filter();
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            myDevice.play();
            return isOpen;
        }
        return false;
    }

    /**
     * 创建蓝牙连接管理器
     */
    public synchronized static BluetoothDiscovery createBluetoothDiscovery(EcgOpenApiCallback.BluetoothCallback callback) {
        // One classic manager is created lazily and reused; each call wraps the new callback, so
        // only the latest caller receives scan events.
        if (mBluetoothDiscovery == null) {
            mBluetoothDiscovery = new BluetoothClassicDiscovery(sdkHelper.getAppContext());
        }
        mBluetoothDiscovery.setCallBack(new MyBluetoothDiscoveryCallback(callback));
        return mBluetoothDiscovery;
    }

    /**
     * 创建 蓝牙4.0 的连接管理器
     */
    public synchronized static BluetoothDiscovery createBleBluetoothDiscovery(EcgOpenApiCallback.BluetoothCallback callback) {
        // Same lazy single instance as the classic manager, for BLE, with the callback likewise
        // replaced on every call.
        if (mBleBluetoothDiscovery == null) {
            mBleBluetoothDiscovery = new BluetoothLeDiscovery(sdkHelper.getAppContext());
        }
        mBleBluetoothDiscovery.setCallBack(new MyBluetoothDiscoveryCallback(callback));
        return mBleBluetoothDiscovery;
    }

    /**
     * Forwards scan events to the app callback when one was given, and keeps the sanning flag in
     * step with start and finished.
     */
    private static class MyBluetoothDiscoveryCallback implements BluetoothDiscovery.BluetoothDiscoveryCallback {
        EcgOpenApiCallback.BluetoothCallback callback;

        public MyBluetoothDiscoveryCallback(EcgOpenApiCallback.BluetoothCallback callback) {
            this.callback = callback;
        }

        @Override
        public void start() {
            if (callback != null) {
                callback.start();
            }
            setSanning(true);
        }

        @Override
        public void foundNewDevice(BluetoothDevice device, int RSSI) {
            if (callback != null) {
                callback.foundNewDevice(device, RSSI);
            }
        }

        @Override
        public void finished() {
            if (callback != null) {
                callback.finished();
            }
            setSanning(false);
        }
    }

    public static boolean isSupportBluetooth() {
        // The classic manager is checked first. Before either manager exists this reports true.
        if (mBluetoothDiscovery != null) {
            return mBluetoothDiscovery.hasBluetoothAdapter();
        }
        if (mBleBluetoothDiscovery != null) {
            return mBleBluetoothDiscovery.hasBluetoothAdapter();
        } else {
            return true;
        }
    }

    @SuppressLint("MissingPermission")
    public static void enableBluetooth() {
        // Prefers the classic manager's adapter, and does nothing when neither manager has one.
        if (mBluetoothDiscovery != null && mBluetoothDiscovery.getBluetoothAdapter() != null) {
            mBluetoothDiscovery.getBluetoothAdapter().enable();
        } else if (mBleBluetoothDiscovery != null && mBleBluetoothDiscovery.getBluetoothAdapter() != null) {
            mBleBluetoothDiscovery.getBluetoothAdapter().enable();
        }
    }

    // 开始扫描
    public synchronized static void startDiscovery() {
        // A pending, not yet established connection is dropped first; disconnect also stops
        // discovery. Only one manager is started, classic before BLE, yet sanning is set even when
        // neither exists.
        if (connecting) {
            disconnect(new ConnectErr(80010, "开始搜索蓝牙，取消正在连接中的设备（还未连接上）"));
        }
        if (mBluetoothDiscovery != null) {
            mBluetoothDiscovery.startDiscovery();
        } else if (mBleBluetoothDiscovery != null) {
            mBleBluetoothDiscovery.startDiscovery();
        }
        setSanning(true);
    }

    // 关闭扫描
    public synchronized static void stopDiscovery() {
        // Both managers are stopped, since either may be scanning.
        if (mBluetoothDiscovery != null) {
            mBluetoothDiscovery.stopDiscovery();
        }
        if (mBleBluetoothDiscovery != null) {
            mBleBluetoothDiscovery.stopDiscovery();
        }
        setSanning(false);
    }

    /**
     * 连接设备<br>
     * 正在连接、已经连接或正在采集时，不会再次连接设备
     */
    public static void connectBluetooth(String devAddress, int deviceType) {
        // Scanning is stopped even when the connection is then refused because of the current
        // state.
        stopDiscovery();// 尝试终止扫描
        if (connecting || connected || collection) {
            Log.e(TAG, "连接蓝牙 - " + devAddress + " 失败,当前状态异常，取消连接!");
            return;
        } else {
            FileLogUtil.info(TAG, "连接蓝牙 - " + devAddress + ", 类型：" + deviceType);
            setDevice(100000);
            EcgSdkHelper.getSdkHelper().connectBluetooth(devAddress, deviceType);
            // Marked as connecting only after the request is handed to the SDK; the result arrives
            // through the connect listener registered in initSdkHelper.
            setConnecting(true);
        }
    }

    public static void setConnectMessage(EcgOpenApiCallback.ConnectCallback callback) {
        MyDeviceConnectMessage.getInstance().setConnectCallback(callback);
    }

    public static void setRecordCallback(EcgOpenApiCallback.RecordCallback callback) {
        // The same app callback goes to both the display listener and the record listener.
        MyDisplayReadListener.getInstance().setRecordCallback(callback);
        MyRecordUpdateListener.getInstance().setRecordCallback(callback);
    }

    /**
     * 设备是否连接上
     */
    public static boolean isConnected() {
        return connected;
    }

    protected static void setConnected(boolean connected) {
        EcgSdkHelper.connected = connected;
    }

    /**
     * 设备是否在采集数据
     */
    public static boolean isCollection() {
        return collection;
    }

    protected static void setCollection(boolean collection) {
        EcgSdkHelper.collection = collection;
    }

    /**
     * Set only through the setter; stopRecord and disconnect clear it.
     */
    protected static boolean isRealCollection() {
        return realCollection;
    }

    protected static void setRealCollection(boolean realCollection) {
        EcgSdkHelper.realCollection = realCollection;
    }

    public static boolean isEcgDataRunning() {
        return dataRunning;
    }

    protected static void setDataRunning(boolean dataRunning) {
        EcgSdkHelper.dataRunning = dataRunning;
    }

    /**
     * 是否正在扫描
     */
    public static boolean isSanning() {
        return sanning;
    }

    protected static void setSanning(boolean sanning) {
        EcgSdkHelper.sanning = sanning;
    }

    /**
     * 是否正在连接中
     */
    public static boolean isConnecting() {
        return connecting;
    }

    protected static void setConnecting(boolean connecting) {
        EcgSdkHelper.connecting = connecting;
    }

    /**
     * 获取当前采样率
     */
    public static int getSamplingFrequency() {
        return samplingFrequency;
    }

    protected static void setSamplingFrequency(int samplingFrequency) {
        EcgSdkHelper.samplingFrequency = samplingFrequency;
    }

    public static Collector getCollector() {
        return collector;
    }

    public static DeviceConnectControler getController() {
        return controller;
    }

    public static SdkHelper getSdkHelper() {
        return sdkHelper;
    }

    public static void setEcgBrowser(RealTimeEcgBrowser ecgBrowser) {
        // Written straight into the display listener singleton, replacing any earlier browser.
        MyDisplayReadListener.getInstance().mEcgBrowser = ecgBrowser;
    }

    /**
     * 获取设备连接时间(ms)
     */
    public static long getConnectTimeMs() {
        return sdkHelper.getConnectTimeMs();
    }

    /**
     * 获取已采集的时长(ms)，未开始采集时为0
     */
    public static long getCollectTimeMs() {
        // MyRecordUpdateListener holds the collection start timestamp, with 0 meaning not started.
        // A start at 1000 ms and a current time of 61000 ms give 60000 ms.
        if (MyRecordUpdateListener.getCollectTimeMs() == 0) {
            return 0;
        } else {
            return System.currentTimeMillis() - MyRecordUpdateListener.getCollectTimeMs();
        }
    }

    /**
     * 是否有USB设备接入
     */
    public static boolean hasUsbDeviceInput(Context context) {
        // Walks the attached USB devices and returns true at the first one whose vendor and
        // product ids match the supported pair; no devices gives false.
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice usbDevice : deviceList.values()) {
            int vendorId = usbDevice.getVendorId();// vid
            int productId = usbDevice.getProductId();// pid
            // 匹配支持的USB设备
            if (vendorId == 1027 && productId == 24597) {
                return true;
            }
        }
        return false;
    }

}
