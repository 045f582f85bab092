/*
 * Adapts the headset-jack ECG link to the MyDevice interface, handing nearly everything to the
 * AudioServiceControler fetched in the constructor. The controller reports back through
 * fromDevice. fromDevice forwards ECG packages and battery levels to the inherited dataInput and
 * records the filter state and version string. Status messages go to whatever Handler setHandler
 * passes down. Commands go out through toDevice, which is the same controller seen as ToDevice,
 * and the SN and sample settings live in the controller's DeviceInfo. The debug, SN-writing and
 * filter-control overrides do nothing or return fixed values.
 */
package com.valbedor.device;

import android.os.Handler;

import com.calnenex.sdk.SdkHelper;
import com.valbedor.audio.protocol.AudioServiceControler;
import com.valbedor.audio.protocol.DeviceInfo;
import com.valbedor.audio.protocol.FromDevice;
import com.valbedor.audio.protocol.MSG;
import com.valbedor.audio.protocol.ToDevice;
import com.valbedor.common.Collector;
import com.valbedor.common.DeviceType;
import com.valbedor.common.MyDevice;
import com.valbedor.param.ecg.EcgConstant;

public class EcgAudioDevice extends MyDevice {
    AudioServiceControler serviceControler;
    ToDevice toDevice;
    DeviceInfo deviceInfo;
    String version = "";
    /**
     * Changed only by the controller's add0_5hzFilter callback; setFilterOpen and readFilterState
     * never touch it.
     */
    boolean filter05hzOpen = false;

    @Override
    public void setDebug(int type, boolean flag) {
    }

    @Override
    public boolean readFilterState() {
        return false;
    }

    @Override
    public void setFilterOpen(boolean b) {

    }

    @Override
    public boolean getIsOpen0_5Filter() {
        return filter05hzOpen;
    }

    @Override
    public String getDebugMessage() {
        return null;
    }

    @Override
    public float getDebugMessageEcg(int debugIndex) {
        return 0;
    }

    /**
     * The data callbacks check dataInput each time, so packages that arrive while no sink is
     * attached, as after CheckDeviceSn.close, are dropped.
     */
    FromDevice fromDevice = new FromDevice() {
        @Override
        public void addEcgPackage(short[] msg) {
            if (dataInput != null) {
                dataInput.addEcgData(msg);
            }
        }

        @Override
        public void addBattery(int batteryBar) {
            if (dataInput != null) {
                dataInput.addBattery(batteryBar);
            }
        }

        @Override
        public void add0_5hzFilter(boolean b) {
            filter05hzOpen = b;
        }

        @Override
        public void addVersion(String ver) {
            version = ver;
        }
    };


    @Override
    public long getConnectTimeMs() {
        return 0;
    }

    @Override
    public String askSn() {
        return null;
    }

    @Override
    public String getDeviceProtocolVerion() {
        return null;
    }


    /**
     * deviceType is set before the controller is fetched; CheckDeviceSn compares it with 200000 to
     * treat this device specially.
     */
    public EcgAudioDevice() {
        deviceType = 200000;
        initServiceControler();
    }

    public boolean isHeadsetPlugin() {
        return serviceControler.isHeadsetPlugIn();
    }


    @Override
    public String getSn() {
        return deviceInfo.getSn();
    }

    @Override
    public void clearSn() {
        deviceInfo.clear();
    }

    @Override
    public boolean isConnected() {
        return serviceControler.isConnected();
    }


    /**
     * Registers fromDevice, so controller callbacks reach this instance from construction on.
     * deviceInfo is taken from the controller once; getSn then reads it and clearSn clears it.
     */
    void initServiceControler() {
        serviceControler = AudioServiceControler.getInstence(SdkHelper.getSdk().getAppContext());
        serviceControler.setmFromDevice(fromDevice);
        toDevice = serviceControler;
        deviceInfo = serviceControler.getInfo();
    }

    @Override
    public void setHandler(Handler handler) {
        // Both the base class and the controller get the handler, so passing null, as
        // CheckDeviceSn does, detaches both.
        super.setHandler(handler);
        serviceControler.setmHandler(handler);
    }

    public void regHeadsetPlugReceivers() {
        serviceControler.regHeadsetPlugReceivers();
    }

    public void setDefault(boolean isConnect, boolean isReset, int resetTimes) {
        serviceControler.setConnect(isConnect, isReset, resetTimes);
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Returns null when no DeviceInfo is held; otherwise sample and gain come from it and every
     * other argument is fixed.
     */
    Collector buildCollector(DeviceInfo deviceInfo) {
        Collector collector = null;
        if (deviceInfo != null) {

            int sample = deviceInfo.getSample();
            int gain = deviceInfo.getGain();

            collector = new Collector(EcgConstant.ECG_TYPE.ECG_1, sample, gain, EcgConstant.BTA_DATA_TYPE.BAT, 0, 0 , DeviceType.DEVICE_TYPE.A04);
        }
        return collector;
    }


    /**
     * Writes the values into the controller first, then builds the Collector from the held
     * DeviceInfo and posts it as message 1004. Without a handler, nothing is sent.
     */
    public void setDeviceInfo(int sample, String sn) {
        serviceControler.setDeviceInfo(sample, sn);

        Collector collector = buildCollector(deviceInfo);
        if (collector != null && handler != null) {
            // 1004：设备参数
            handler.obtainMessage(1004, collector).sendToTarget();
        }
    }

    public void setInitOpen(boolean isInitOpen) {
        serviceControler.setInitOpen(isInitOpen);
    }


    @Override
    public int writeNewSn(String sn) {
        return 0;
    }

    public void setDefaultClear() {
        serviceControler.setClear();
    }

    @Override
    public boolean play() {
        return toDevice.start();
    }

    @Override
    public boolean stop() {
        return toDevice.stop();
    }

    @Override
    public void setFoundDeviceMsg(int msgWhat, int typeIn, int typeOut) {
        // These write static MSG fields, so the message codes change for every user of MSG, not
        // only this instance.
        MSG.FOUND_DEVICE_MESSAGE_WHAT = msgWhat;
        MSG.FOUND_DEVICE_MESSAGE_TYPE_CHECK_IN = typeIn;
        MSG.FOUND_DEVICE_MESSAGE_TYPE_CHECK_OUT = typeOut;
    }

    @Override
    public void setSocketMsg(int msgWhat, int typeFailed, int typeLost, int connected, int connecting) {
        MSG.SOCKET_MESSAGE_WHAT = msgWhat;
        MSG.SOCKET_MESSAGE_TYPE_CONNECT_FAILED = typeFailed;
        MSG.SOCKET_MESSAGE_TYPE_CONNECT_LOST = typeLost;
        MSG.SOCKET_MESSAGE_TYPE_CONNECTED = connected;
        MSG.SOCKET_MESSAGE_TYPE_CONNECTING = connecting;
    }

    @Override
    public void setInitMsg(int msgWhat, int typeFalse, int typeOk) {
        MSG.INIT_MESSAGE_WHAT = msgWhat;
        MSG.INIT_MESSAGE_TYPE_FALSE = typeFalse;
        MSG.INIT_MESSAGE_TYPE_OK = typeOk;
    }

    @Override
    public void close() {
        serviceControler.close();
    }
}
