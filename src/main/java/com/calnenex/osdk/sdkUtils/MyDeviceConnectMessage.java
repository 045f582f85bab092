/*
 * Turns numbered connection messages into SDK state changes. handleMessage routes them by m.what:
 * 1002 for USB attach and detach, 1001 for socket state, 1003 for the device-info result and 1004
 * for a collector swap. The helper methods then call EcgSdkHelper to mark the SDK as connecting,
 * to disconnect with a ConnectErr, or to finish setup. A successful device-info result checks the
 * sn, sends play and displayOn, stores the sn and sampling rate, sets the connected flags, starts
 * a heartbeat thread and posts deviceSocketConnect to the app through
 * EcgOpenApi.publicStaticHandle. The heartbeat polls the last ECG time kept by
 * MyDisplayReadListener and disconnects after 20 seconds without data until stopRecordHeartbeat
 * ends it.
 */
package com.calnenex.osdk.sdkUtils;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.calnenex.osdk.EcgOpenApi;
import com.calnenex.osdk.EcgOpenApiCallback;
import com.calnenex.osdk.beans.ConnectErr;
import com.calnenex.osdk.util.FileLogUtil;
import com.valbedor.audio.io.AudioSet;
import com.valbedor.common.Collector;

import java.io.IOException;
import java.util.Locale;

/**
 * 设备连接状态监听
 */
public class MyDeviceConnectMessage extends Handler {
    /**
     * Single shared instance, created on the first getInstance call; the constructor is private,
     * so getInstance is the only way to obtain one.
     */
    private static MyDeviceConnectMessage instance;
    /**
     * Receives deviceSocketConnect once setup in UpdateDeviceInfo completes; when it is null, no
     * notification is posted.
     */
    private EcgOpenApiCallback.ConnectCallback mConnectCallback;

    private MyDeviceConnectMessage() {
    }

    /**
     * Checks for null outside and again inside the class lock, so concurrent first calls still end
     * up with one instance.
     */
    protected static MyDeviceConnectMessage getInstance() {
        if (instance == null) {
            synchronized (MyDeviceConnectMessage.class) {
                if (instance == null) {
                    instance = new MyDeviceConnectMessage();
                }
            }
        }
        return instance;
    }

    protected void setConnectCallback(EcgOpenApiCallback.ConnectCallback connectCallback) {
        this.mConnectCallback = connectCallback;
    }

    protected EcgOpenApiCallback.ConnectCallback getConnectCallback() {
        return mConnectCallback;
    }

    /**
     * m.what selects the event group and m.arg1 the sub-state. An IOException from the device-info
     * step is logged rather than thrown, so the handler keeps processing later messages.
     */
    @Override
    public void handleMessage(Message m) {
        switch (m.what) {
            //设备插入与拔出动态广播
            case 1002:
                FoundDeviceMessage(m, m.arg1, m.arg2);
                break;
            //Socket连接状态
            case 1001:
                SocketMessage(m, m.arg1);
                break;
            //获取设备信息状态
            case 1003:
                try {
                    UpdateDeviceInfo(m.arg1);
                } catch (IOException e) {
                    FileLogUtil.error(TAG, e);
                }
                break;
            default:
                break;
            // A case placed after default still matches normally; m.obj must be a Collector, or
            // the cast throws ClassCastException.
            case 1004:
                EcgSdkHelper.changeCollect((Collector) m.obj);
                break;
        }
    }

    private static final String TAG = MyDeviceConnectMessage.class.getSimpleName();

    /**
     * arg1 value 1 marks the SDK as connecting, values 2 and 3 disconnect with codes 80004 and
     * 80010, and any other value does nothing.
     */
    private void FoundDeviceMessage(Message m, int what, int res) {
        switch (what) {
            case 1:
                EcgSdkHelper.setConnecting(true);
                FileLogUtil.info(TAG, "检测到USB插入设备");
                break;

            case 2:
                ConnectErr connectErr9 = new ConnectErr(80004,
                        "USB设备脱落");
                EcgSdkHelper.disconnect(connectErr9);
                break;

            case 3:
                ConnectErr connectErr10 = new ConnectErr(80010,
                        "USB发现设备失败");
                EcgSdkHelper.disconnect(connectErr10);
                break;
        }
    }

    /**
     * Set only while a connection is up; startRecordHeartbeat creates it and stopRecordHeartbeat
     * clears it, so each new connection gets a fresh thread.
     */
    private HeartbeatThread heartbeatThread;

    /**
     * Sub-states 1 and 2 only log, although 2 may also push audio parameters; 3 and 4 both
     * disconnect with code 80010 and differ only in the message.
     */
    private void SocketMessage(Message m, int what) {
        switch (what) {
            case 1:
                FileLogUtil.info(TAG, "连接中...");
                break;

            case 2:
                FileLogUtil.info(TAG, "连接成功");
                // The device type selects the setup: 100000 needs none, 200000 applies the input
                // gain, output gain and volume from the AudioSet in m.obj, and any other type gets
                // no setup.
                int mBaudRate = EcgSdkHelper.getController().getMyDevice().getType();
                if (mBaudRate == 100000) {
                    //此类设备不需要设置指令
                } else if (mBaudRate == 200000) {
                    AudioSet ass = (AudioSet) m.obj;
                    EcgSdkHelper.getSdkHelper().setDefaltAudioParam(ass.inputhigh, ass.outhigh, ass.volume);
                }
                break;

            case 3:
                ConnectErr connectErr7 = new ConnectErr(80010,
                        "连接丢失");
                EcgSdkHelper.disconnect(connectErr7);
                break;

            case 4:
                ConnectErr connectErr8 = new ConnectErr(80010,
                        "连接失败");
                EcgSdkHelper.disconnect(connectErr8);
                break;
        }
    }


    /**
     * what 0 means the info read failed, and 1 runs the full setup below. Each failed check
     * disconnects with its own code and breaks out, so the later steps never run for a rejected
     * device.
     */
    private void UpdateDeviceInfo(int what) throws IOException {
        switch (what) {
            case 0:
                ConnectErr connectErr = new ConnectErr(80010,
                        "获取设备信息失败,请重试");
                EcgSdkHelper.disconnect(connectErr);
                break;

            case 1:
                String sn = EcgSdkHelper.getController().getMyDevice().getSn();
                FileLogUtil.info(TAG, "设备连接成功,sn:" + sn);
                if (TextUtils.isEmpty(sn)) {
                    ConnectErr connectErr5 = new ConnectErr(80002,
                            "设备sn号为空,请重试");
                    EcgSdkHelper.disconnect(connectErr5);
                    break;
                }
                if (!isSupportedDevice(sn)) {
                    ConnectErr connectErr6 = new ConnectErr(80003,
                            "非SDK专用设备");
                    EcgSdkHelper.disconnect(connectErr6);
                    break;
                }

                // play must succeed before displayOn and before any connected state is set.
                boolean succ = EcgSdkHelper.getController().play();
                if (!succ) {
                    ConnectErr connectErr7 = new ConnectErr(80010,
                            "sdk 发送启动指令失败,请重试");
                    EcgSdkHelper.disconnect(connectErr7);
                    break;
                }
                EcgSdkHelper.getController().displayOn();
                // Two specific serials are stored as different serial numbers; every other sn is
                // stored unchanged.
                if ("U09130200002".equals(sn)) {
                    sn = "D10170100001";
                } else if ("B10150600001".equals(sn)) {
                    sn = "D10170100002";
                }
                EcgSdkHelper.getSdkHelper().setSn(sn);
                // The sampling frequency is copied from the collector here because
                // MyDisplayReadListener.countEcg uses it to turn packet counts into seconds.
                EcgSdkHelper.setSamplingFrequency(EcgSdkHelper.getCollector().getmEcgSamplingFrequency());
                // Ends with connecting false and connected true; dataRunning starts false and
                // becomes true with the first ECG packet in MyDisplayReadListener.addEcgData.
                EcgSdkHelper.setConnecting(false);
                EcgSdkHelper.setConnected(true);
                EcgSdkHelper.setDataRunning(false);

                // The heartbeat starts before the app is notified, and its run resets the last ECG
                // time, so the 20-second window counts from this point.
                startRecordHeartbeat();
                if (mConnectCallback != null) {
                    // The callback runs on the thread behind publicStaticHandle instead of inline
                    // in this handler.
                    EcgOpenApi.publicStaticHandle.post(new Runnable() {
                        @Override
                        public void run() {
                            mConnectCallback.deviceSocketConnect(EcgSdkHelper.getSamplingFrequency());
                        }
                    });
                }
                FileLogUtil.info(TAG, "设备连接初始化完毕");
                break;
        }
    }

    /**
     * Does nothing while a heartbeat exists, so repeated device-info successes never start a
     * second thread.
     */
    private void startRecordHeartbeat() {
        if (heartbeatThread == null) {
            heartbeatThread = new HeartbeatThread();
            heartbeatThread.startHeartbeat();
        }
    }

    /**
     * Sets the stop flag and interrupts the sleep, then drops the reference so that
     * startRecordHeartbeat can create a new thread.
     */
    protected void stopRecordHeartbeat() {
        if (heartbeatThread != null) {
            heartbeatThread.stopHeartbeat();
            heartbeatThread = null;
        }
    }

    /**
     * 返回电量的描述
     */
    private String getBatteryDes(int power) {
        // Levels 0 to 3 get fixed labels and any other value gets the unknown label; the number is
        // placed in front, so 3 returns "3" followed by the level-3 label.
        String res;
        switch (power) {
            case 0:
                res = "格电（即将关机）";
                break;
            case 1:
                res = "格电";
                break;
            case 2:
                res = "格电";
                break;
            case 3:
                res = "格电（满点）";
                break;
            default:
                res = "格电（未知）";
                break;
        }
        return power + res;
    }

    /**
     * Watchdog thread that disconnects the device when ECG packets stop arriving.
     */
    class HeartbeatThread extends Thread {
        private boolean threadRun = false;
        /**
         * Timeout in milliseconds: 20 * 1000 = 20000.
         */
        private final long outTime;

        HeartbeatThread() {
            this.outTime = 20 * 1000;
        }

        @Override
        public void run() {
            super.run();
            // The last ECG time is reset at start so that a stale timestamp from an earlier
            // session cannot trigger the timeout on the first check.
            threadRun = true;
            MyDisplayReadListener.getInstance().setLastEcgDateTime(System.currentTimeMillis());
            while (threadRun) {
                // Milliseconds since the last ECG packet; a packet at time t and a check at t +
                // 20500 gives 20500 > 20000, which triggers the disconnect.
                long charge = System.currentTimeMillis() - MyDisplayReadListener.getInstance().getLastEcgDateTime();
                if (charge > outTime) {
                    // The loop ends after one timeout, so each thread disconnects at most once.
                    threadRun = false;
                    // registerReceiver with a null receiver returns the current sticky battery
                    // broadcast; here it is used only for the log line.
                    Intent batteryStatus = EcgSdkHelper.getSdkHelper().getAppContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    int level = batteryStatus.getIntExtra("level", 0);//手机剩余电量
                    FileLogUtil.info("HeartbeatThread", "超过20秒无心电数据，断开设备连接");
                    FileLogUtil.info("HeartbeatThread", "手机电量：" + level + ",心电设备电量：" + getBatteryDes(MyDisplayReadListener.getInstance().getBattery()));
                    ConnectErr connectErr = new ConnectErr(80010,
                            "心电数据响应超时");
                    EcgSdkHelper.disconnect(connectErr);
                }
                try {
                    // Checks once a second; an interrupt from stopHeartbeat wakes the sleep, and
                    // the cleared flag then ends the loop.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    //ignore
                }
            }
        }

        protected void stopHeartbeat() {
            threadRun = false;
            interrupt();
        }

        protected void startHeartbeat() {
            start();
        }
    }


    /**
     * is supported device
     *
     * @param sn serial number
     * @return true or false
     */
    public boolean isSupportedDevice(String sn) {
        // Null or empty serials are rejected.
        if (TextUtils.isEmpty(sn)) {
            return false;
        }
        boolean supported = false;

        //目前支持的sn号前缀
        sn = sn.toUpperCase(Locale.CHINA);
        // Matching ignores case because the sn is upper-cased first, so "h10..." passes on the H10
        // prefix; any prefix other than B09, U09, H07, H10, H20 or H17 returns false.
        if (sn.startsWith("B09")) {
            supported = true;
        } else if (sn.startsWith("U09")) {
            supported = true;
        } else if (sn.startsWith("H07")) {
            supported = true;
        } else if (sn.startsWith("H10")) {
            supported = true;
        } else if (sn.startsWith("H20")) {
            supported = true;
        } else if (sn.startsWith("H17")) {
            supported = true;
        }

        return supported;
    }

}
