/*
 * Runs a one-off check that obtains a device serial number over audio, USB or Bluetooth and
 * reports it through CheckSnCallBack. check builds the matching MyDevice and attaches a data sink
 * that discards everything, plus the Handler. The device's status messages then drive a small
 * state machine: a plug-in message starts a round, and the first connection failure, unplug or
 * initialisation result ends it with the SN or null. state is shared by msgStart and msgFinish so
 * each round reports one start and one finish, and close detaches and releases the device.
 */
package com.valbedor.device;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.valbedor.common.Collector;
import com.valbedor.common.MyDevice;
import com.valbedor.common.buffer.DataListener;

/**
 * 通过不同类型的设备获取sn
 */

public class CheckDeviceSn {
    /**
     * Reset to 0 only by check; msgStart can move it from 2 back to 1, so a re-plug after a
     * finished check opens a new round.
     */
    int state = 0;
    MyDevice device;

    CheckSnCallBack callBack;
    /**
     * Accepts every kind of signal data and drops it, because the check reacts only to handler
     * messages.
     */
    DataListener.DeviceDataInput deviceDataInput = new DataListener.DeviceDataInput() {
        @Override
        public void addEcgData(short[] m) {

        }

        @Override
        public void addAccelerate(short x, short y, short z) {

        }

        @Override
        public void addBattery(int b) {

        }

        @Override
        public void addTemperature(short tem) {

        }

        @Override
        public void range(int range) {

        }

        @Override
        public void leadOff(boolean off) {

        }

        @Override
        public void noise(int noise) {

        }

        @Override
        public void touchEvent() {
        }
    };

    public MyDevice getMyDevice() {
        return device;
    }


    /**
     * Built with the no-argument constructor, so it binds to the looper of the thread that
     * constructs this object, and every device message is handled on that thread.
     */
    protected Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            logMessage(msg.what, msg.arg1);
            switch (msg.what) {
                // 连接状态
                case 1001:
                    // Only interruption (3) and failure (4) end the check; connecting and
                    // connected are just logged.
                    switch (msg.arg1) {
                        case 3:
                            msgFinish(false);
                            break;
                        case 4:
                            msgFinish(false);
                            break;
                        default:
                            break;
                    }

                    break;
                // 设备插拔
                case 1002:
                    // Insertion starts a round; removal, or a Bluetooth device that is not bound,
                    // ends it without an SN.
                    switch (msg.arg1) {
                        case 1:
                            msgStart();
                            break;
                        case 2:
                            msgFinish(false);
                            break;
                        case 3:
                            msgFinish(false);
                            break;

                        default:
                            break;
                    }
                    break;
                // 初始化结果
                case 1003:
                    switch (msg.arg1) {
                        case 0:
                            msgFinish(false);
                            break;
                        case 1:
                            // Only a successful initialisation reports the SN; every other ending
                            // reports null.
                            msgFinish(true);

                            break;
                        default:
                            break;
                    }
                    break;
                // 设备参数
                case 1004:
                    Collector collector = (Collector) msg.obj;
                    break;
                default:
                    break;
            }

        }
    };


    public CheckDeviceSn() {
        // 0 为初始，1 为检测中，2 为已结束
        state = 0;
    }

    private void finished() {
        state = 2;

    }

    public boolean check(int type, CheckSnCallBack callback) {
        Log.w(CheckDeviceSn.class.getSimpleName(), "check" + "---" + "  type:" + type);

        // A device left from an earlier call is closed and detached, and false is returned without
        // starting a new check; the field stays set, so close must run before another check can
        // begin.
        if (device != null) {
            device.close();
            device.setDeviceDataInput(null);
            device.setHandler(null);
            return false;
        }
        state = 0;
        this.callBack = callback;

        // 200000 is the type EcgAudioDevice gives itself, and msgFinish tests it again; an unknown
        // type leaves device null, so false is returned and no callback will come.
        switch (type) {
            case 200000:
                 device = new EcgAudioDevice();
                setDevice(device);
                ((EcgAudioDevice) device).regHeadsetPlugReceivers();
                break;
            case 400000:
                 device = new EcgUsbDevice();
                setDevice(device);
                ((EcgUsbDevice) device).registerReceiver();
                 ((EcgUsbDevice) device).notifyUSBDeviceAttach();
                break;
            case 100000:
                 device = new EcgBluetoothDevice();
                setDevice(device);
                break;
            default:
                break;
        }


        return device != null;
    }

    /**
     * Stores the device and wires both the sink and the handler; messages from the device reach
     * this object only after this call.
     */
    private void setDevice(MyDevice device) {
        this.device = device;
        device.setDeviceDataInput(deviceDataInput);
        device.setHandler(handler);
    }

    /**
     * The state-2 guard lets only the first ending message of a round report. The state is set
     * before the callback runs, so later 1001, 1002 or 1003 endings are dropped. With param true
     * the SN is read from the device; otherwise null is passed, which the interface defines as
     * failure.
     */
    private void msgFinish(boolean param) {
        if (state == 2) {
            return;
        }
        Log.i(CheckDeviceSn.class.getSimpleName(), "log:" + "  " + "msgFinish" + "  " + "isOk:" + param + ",callback:" + callBack);
        state = 2;
        if (callBack != null) {

            String sn = param ? device.getSn() : null;
            callBack.checkFinished(sn);
        }

        if(param && device!=null){
            if(device.getType()== 200000){
                Log.i(CheckDeviceSn.class.getSimpleName(),"为音频口设备，设置默认sn");
                ((EcgAudioDevice) device).getDeviceInfo();
            }
        }

        finished();

    }


    /**
     * Only state 1 is guarded, so a plug-in after a finished round starts a new one. The device's
     * stored SN is cleared before checkStart is reported.
     */
    private void msgStart() {
        if (state == 1) {
            return;
        }
        state = 1;
        claerSn();
        if (callBack != null) {
            callBack.checkStart();
        }
    }

    private void claerSn() {
        if (device == null) {
            return;
        }
        device.clearSn();

    }

    /**
     * Only writes one readable log line per message; unknown codes are logged with empty text.
     */
    static void logMessage(int msg, int arg) {
        String str = "";

        switch (msg) {
            case 1001:
                switch (arg) {
                    case 1:
                        str = "连接中……";
                        break;
                    case 2:
                        str = "连接成功";
                        break;
                    case 3:
                        str = "连接中断";
                        break;
                    case 4:
                        str = "连接失败";
                        break;
                    default:
                        break;
                }
                break;
            case 1002:
                switch (arg) {
                    case 1:
                        str = "插入设备";
                        break;
                    case 2:
                        str = "拔出设备";
                        break;
                    case 3:
                        str = "蓝牙设备未绑定，连接失败";
                        break;
                    default:
                        break;
                }
                break;
            case 1003:
                switch (arg) {
                    case 0:
                        str = "初始化失败";
                        break;
                    case 1:
                        str = "初始化成功";
                        break;
                    default:
                        break;
                }
                break;
            case 1004:
                str = "设备参数";

                break;
            default:
                break;
        }
        Log.i(CheckDeviceSn.class.getSimpleName(), "log:" + "  " + "what:" + msg + ",type:" + arg + ",msg:" + str);
    }


    public interface CheckSnCallBack {
        void checkStart();

        /**
         * 获取到sn返回接口
         *
         * @param sn 如果null约定为获取sn失败
         */
        void checkFinished(String sn);
    }

    /**
     * Marks the check finished first, so messages still queued are ignored. The sink and handler
     * are detached before the device is closed, and clearing the field lets check run again.
     */
    public void close() {
        finished();
        if (device != null) {
            device.setDeviceDataInput(null);
            device.setHandler(null);
            device.close();
            device = null;
        }

    }

}
