/*
 * Offers a single-instance facade over the ECG SDK, so the app deals with one object for setup,
 * device handling, recording and account or report calls. initOsdk rejects a null context, an
 * empty app id or secret, or a missing permission, and only then passes them to EcgOpenApi.init.
 * After that, each call is forwarded unchanged to one of two places: the EcgOpenApi instance for
 * account, network, record start and report work, or the static EcgSdkHelper for connection,
 * discovery, filters, the ECG panel and record stop. Device types are translated between the
 * DEVICE enum and integer codes, with 100000 for dual Bluetooth and 400000 for USB, in both
 * directions.
 */
package com.calnenex.osdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.calnenex.osdk.beans.ConnectErr;
import com.calnenex.osdk.beans.RegisterInfo;
import com.calnenex.osdk.ecgbrowser.RealTimeEcgBrowser;
import com.calnenex.osdk.sdkUtils.EcgSdkHelper;
import com.calnenex.sdk.SdkHelper;

/**
 * The constructor is private, so the only instance is the one getInstance returns.
 */
public class EcgOpenApiHelper {
    /**
     * 设备类型 -- 有usb设备和蓝牙设备两种
     */
    public enum DEVICE {
        /**
         * setDeviceType turns this constant into code 400000, and getDeviceType turns 400000 back
         * into it.
         */
        CONNECT_TYPE_USB,   // usb设备类型
        /**
         * Maps to and from code 100000 in setDeviceType and getDeviceType.
         */
        CONNECT_TYPE_BLUETOOTH_DUAL     // 双线蓝牙设备类型
    }

    /**
     * 录制模式
     */
    public enum RECORD_MODE {
        /**
         * Passed as is to EcgOpenApi.startRecord; the fixed-length modes name their duration in
         * seconds, and RECORD_MODE_MANUAL names a recording with no fixed length.
         */
        RECORD_MODE_30,      // 录制30秒
        RECORD_MODE_60,      // 录制60秒
        RECORD_MODE_600,     // 录制600秒
        RECORD_MODE_1800,    // 录制1800s
        RECORD_MODE_3600,    // 录制3600s
        RECORD_MODE_MANUAL   // 手动录制模式
    }

    /**
     * Taken once in the constructor; account, network-state and record-start calls all go through
     * this same object.
     */
    private EcgOpenApi mEcgOpenApi;

    private EcgOpenApiHelper() {
        mEcgOpenApi = EcgOpenApi.getInstance();
    }

    // 添加权限
    public static final String PERMISSION_INTERNET = "android.permission.INTERNET";                 // 允许程序打开网络套接字
    public static final String PERMISSION_ACCESS_WIFI_STATE = "android.permission.ACCESS_WIFI_STATE";     // 允许程序访问WiFi网络信息
    public static final String PERMISSION_ACCESS_NETWORK_STATE = "android.permission.ACCESS_NETWORK_STATE";  // 允许程序访问网络连接信息
    public static final String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE"; // 允许程序写入外部存储
    public static final String PERMISSION_MOUNT_UNMOUT_FILESYSTEMS = "android.permission.MOUNT_UNMOUT_FILESYSTEMS"; // 允许程序挂载、卸载文件系统
    public static final String PERMISSION_READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";       // 允许程序访问电话状态
    public static final String ECG_LOGIN_MESSAGE = "com.calnenex.osdk.loginMessage";
    public static final String BLUETOOTH_DEVICE_OBJECT = "BluetoothDeviceObject";
    /**
     * Holds the same string as PackageManager.FEATURE_USB_HOST, which hasSystemFeature_USB_HOST
     * passes to the package manager directly.
     */
    public static final String FEATURE_USB_HOST = "android.hardware.usb.host";


    // single instance
    private final static class SingletonHolder {
        /**
         * The JVM creates this instance the first time getInstance touches the holder class, and
         * class initialization runs only once even under concurrent calls.
         */
        private final static EcgOpenApiHelper INSTANCE = new EcgOpenApiHelper();
    }

    /**
     * @return 返回单实例
     */
    public static final EcgOpenApiHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 初始化...
     *
     * @param context   上下文环境
     * @param appId     applicationId
     * @param appSecret applicationSecret
     */
    public void initOsdk(Context context, String appId, String appSecret) throws RuntimeException {
        if (context == null) {
            throw new RuntimeException("initOsdk fail:context==null");
        }
        // TextUtils.isEmpty treats both null and "" as empty, so a blank id fails here with the
        // same message as a null one.
        if (TextUtils.isEmpty(appId)) {
            throw new RuntimeException("initOsdk fail:appId==null");
        }
        if (TextUtils.isEmpty(appSecret)) {
            throw new RuntimeException("initOsdk fail:appSecret==null");
        }
        // Runs after the argument checks because it dereferences context; a non-null return names
        // what is missing and becomes the exception message.
        String permissionDenied = EcgOpenApi.checkRequiredPermissions(context.getApplicationContext());
        if (permissionDenied != null) {
            throw new RuntimeException(permissionDenied);
        }
        // Runs only when every check above has passed, so a failed check leaves the SDK
        // uninitialized.
        mEcgOpenApi.init(context, appId, appSecret);
    }


    /**
     * 设置连接监听
     */
    public void setConnectCallback(EcgOpenApiCallback.ConnectCallback callback) {
        // The listener is kept by the static EcgSdkHelper, not by this instance, so a later call
        // replaces it for the whole process.
        EcgSdkHelper.setConnectMessage(callback);
    }

    /**
     * 获取上下文环境
     *
     * @return 返回获取的上下文
     */
    public Context getAppContext() {
        return mEcgOpenApi.getAppContext();
    }

    /**
     * @return OSDK版本、OSDK jar版本和sdk lib版本拼接的字符串
     */
    public static String getOsdkVer() {
        // The first two parts are fixed text and the third comes from the native library, giving
        // three lines joined by "\n".
        return "OSDK:2.1.1\nOSDK_JAR:1.5.20\n" + SdkHelper.getLibsVersion();
    }

    /**
     * 网络是否连接
     */
    public boolean isNetConnect() {
        return mEcgOpenApi.isNetworkAvailable();
    }

    /**
     * 是否支持bluetooth_le bluetooth完全对应蓝牙2.0 bluetooth_le 蓝牙4.0
     *
     * @return 是否支持蓝牙4.0
     */
    public boolean isSupportBleMode() {
        // Relies on getAppContext, so calling it before initOsdk depends on what EcgOpenApi
        // returns at that point.
        return getAppContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * @return 是否已经连接设备
     */
    public boolean isDeviceConnected() {
        return EcgSdkHelper.isConnected();
    }

    /**
     * @return 获取设备采样率
     */
    public int getEcgSample() {
        return EcgSdkHelper.getSamplingFrequency();
    }

    /**
     * @return 如果设备已连接, 返回设备SN编号
     */
    public String getDeviceSN() {
        // When no device is connected, this returns null instead of reading device info.
        if (EcgSdkHelper.isConnected()) {
            return EcgSdkHelper.getController().getMyDevice().getSn();
        }
        return null;
    }

    /**
     * @return 返回设备类型: 设备没有连接的话, 获取不到设备类型, 是null.
     */
    public DEVICE getDeviceType() {
        if (EcgSdkHelper.isConnected()) {
            // Any type code other than 100000 or 400000 falls through to the null return below,
            // just as a disconnected device does.
            switch (EcgSdkHelper.getController().getMyDevice().getType()) {
                case 100000:
                    return DEVICE.CONNECT_TYPE_BLUETOOTH_DUAL;
                case 400000:
                    return DEVICE.CONNECT_TYPE_USB;
            }
        }
        return null;
    }

    /**
     * 断开设备, 关闭数据流通道
     */
    public void close() {
        // Passes a ConnectErr built with code 80001 as the reason for the disconnect.
        EcgSdkHelper.disconnect(new ConnectErr(80001));
    }

    /**
     * 查询当前设备是否支持usb
     *
     * @return 支持usb则返回true; 否则返回false
     */
    public boolean hasSystemFeature_USB_HOST() {
        return getAppContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_USB_HOST);
    }

    /**
     * 有usb设备输入时切换为usb设备类型
     */
    public void notifyUSBDeviceAttach() {
        if (EcgSdkHelper.hasUsbDeviceInput(getAppContext())) {
            // Switches to the USB code only when a USB device is detected; otherwise the current
            // device type stays as it is.
            EcgSdkHelper.setDevice(400000);
        }
    }

    /**
     * @return true 基线漂移算法开启
     */
    public boolean getBaseLineRebuildIsOpen() {
        return EcgSdkHelper.getSdkHelper().isOpenBaseLineRebuild();
    }

    /**
     * 设置基线漂移算法是否开启
     */
    public void setOpenBaseLineRebuild(boolean isOpen) {
        EcgSdkHelper.getSdkHelper().setOpenBaseLineRebuild(isOpen);
    }

    /**
     * 设置0.5hz滤波算法
     *
     * @param isOpen true表示开启0.5hz算法; false表示不开启0.5hz算法
     */
    public void set05hzFilter(boolean isOpen) {
        EcgSdkHelper.set05hzFilter(isOpen);
    }

    /**
     * @return 获取是否开启0.5hz算法
     */
    public boolean get05hzFilterIsOpen() {
        return EcgSdkHelper.get05hzFilterIsOpen();
    }

    /**
     * 创建蓝牙设备搜索
     */
    public void createBluetoothDiscovery(EcgOpenApiCallback.BluetoothCallback callback) {
        EcgSdkHelper.createBluetoothDiscovery(callback);
    }

    /**
     * 创建BLE蓝牙设备搜索
     */
    public void createBleBluetoothDiscovery(EcgOpenApiCallback.BluetoothCallback callback) {
        EcgSdkHelper.createBleBluetoothDiscovery(callback);
    }

    /**
     * 是否支持蓝牙连接
     *
     * @return true 为支持
     * false 为不支持
     */
    public boolean isSupportBluetooth() {
        return EcgSdkHelper.isSupportBluetooth();
    }

    /**
     * 开启蓝牙
     */
    public void enableBluetooth() {
        EcgSdkHelper.enableBluetooth();
    }

    /**
     * 搜索开启
     */
    public void startDiscovery() {
        EcgSdkHelper.startDiscovery();
    }

    /**
     * 停止搜索
     */
    public void stopDiscovery() {
        EcgSdkHelper.stopDiscovery();
    }

    /**
     * 连接bluetooth
     *
     * @param address        设备mac address
     * @param bluetoothClass 蓝牙类型
     */
    public void connectBluetooth(String address, int bluetoothClass) {
        EcgSdkHelper.connectBluetooth(address, bluetoothClass);
    }

    /**
     * @param device 设置连接设备的类型
     */
    public void setDeviceType(DEVICE device) {
        // Switching on a null enum throws NullPointerException, so the device argument must not be
        // null.
        switch (device) {
            case CONNECT_TYPE_USB:
                EcgSdkHelper.getSdkHelper().setDevice(400000);
                break;
            case CONNECT_TYPE_BLUETOOTH_DUAL:

                EcgSdkHelper.getSdkHelper().setDevice(100000);
                break;
        }
    }


    /**
     * 设置心电画板
     */
    public void setEcgBrowser(RealTimeEcgBrowser realTimeEcgPanel) {
        EcgSdkHelper.setEcgBrowser(realTimeEcgPanel);
    }


    /**
     * 设置数据采集的监听
     */
    public void setRecordCallback(EcgOpenApiCallback.RecordCallback callback) {
        // The record listener is kept by EcgOpenApi, while stopping and state checks go through
        // EcgSdkHelper.
        mEcgOpenApi.setRecordCallback(callback);
    }

    /**
     * 开始录制数据
     */
    public void startRecord(RECORD_MODE mode) {
        mEcgOpenApi.startRecord(mode);
    }

    /**
     * 停止录制
     */
    public boolean stopRecord() {
        // Returns whatever EcgSdkHelper.stopRecord reports.
        return EcgSdkHelper.stopRecord();
    }

    public boolean isRunningRecord() {
        return EcgSdkHelper.isCollection();
    }

    /**
     * 获取rr指标
     *
     * @param mR 当前rri
     * @return rr指标
     */
    public int rrIndicator(int mR) {
        // Hands the current RR interval to EcgOpenApi and returns the change indicator it computes
        // from that value.
        return mEcgOpenApi.calcRRChangePercent(mR);
    }

    /**
     * 注册用户
     *
     * @param registerInfo 传入待注册的用户
     * @param callback     回调
     */
    public void registerUser(RegisterInfo registerInfo,
                             EcgOpenApiCallback.RegisterCallback callback) {
        mEcgOpenApi.registerUser(registerInfo, callback);
    }

    public boolean isAutoLogin() {
        return mEcgOpenApi.isAutoLogin();
    }

    public void setAutoLogin(boolean autoLogin) {
        mEcgOpenApi.setAutoLogin(autoLogin);
    }


    /**
     * @return 是否已经登录用户
     */
    public boolean isLogin() {
        return mEcgOpenApi.isLoginOk();
    }

    /**
     * 登录用户
     *
     * @param name     用户名
     * @param password 密码
     * @param callback 登录回调
     */
    public void login(String name, String password, EcgOpenApiCallback.LoginCallback callback) {
        // Pass the callback here; loginOk and loginFailed are both @MainThread.
        mEcgOpenApi.loginUser(name, password, callback);
    }

    /**
     * 退出登录
     */
    public void loginOut() {
        // Clears the login state kept by EcgOpenApi, so isLogin then reports whatever isLoginOk
        // returns after clearing.
        mEcgOpenApi.clearLogin();
    }

    /**
     * 上传心电报告
     *
     * @param name     患者姓名
     * @param male     true 为男性, false 为女性
     * @param age      年龄
     * @param checkId  检查号
     * @param callback 上传回调
     */
    public void sendEcg(String name, String password, boolean male, String age,
                        String checkId, String diagMsg, String phone,
                        EcgOpenApiCallback.SendCallback callback) {
        // Forwards all seven values and the callback in the same order; the Report comes back
        // through SendCallback.sendOk.
        mEcgOpenApi.sendEcg(name, password, male, age, checkId, diagMsg, phone, callback);
    }

    /**
     * 查询报告
     *
     * @param replyId  回复编码
     * @param callback 查询报告回调
     */
    public void queryEcg(final String replyId, final EcgOpenApiCallback.QueryCallback callback) {
        mEcgOpenApi.queryEcg(replyId, callback);
    }

    /**
     * 回复报告
     *
     * @param replayId 回复的编码
     * @param result   回复的内容
     * @param callback 回复报告的回调
     */
    public void replyEcg(final String replayId, final String result,
                         final EcgOpenApiCallback.ReplyCallback callback) {
        // The reply id and content are forwarded unchanged, and the updated Report arrives in
        // ReplyCallback.replyOk.
        mEcgOpenApi.replyEcg(replayId, result, callback);
    }

    /**
     * 目前不做任何操作
     */
    public void finishSdk() {
    }
}
