/*
 * Receives decoded device data from DisplayReadMainBuffer and passes it on. ECG packets are scaled
 * to microvolts and sent to the live browser, and also to the record callback while the device is
 * connected and really collecting. Accelerometer, battery, heart-rate, RR and lead-off events go
 * to the callback only while connected. Each ECG packet updates lastEcgDateTime, which the
 * heartbeat thread in MyDeviceConnectMessage reads, and counts toward whole seconds using the
 * sampling frequency; those seconds drive recordTime and, in timed modes, stop the record.
 * MyRecordUpdateListener clears the counters when a record starts.
 */
package com.calnenex.osdk.sdkUtils;

import com.calnenex.osdk.EcgOpenApi;
import com.calnenex.osdk.EcgOpenApiCallback;
import com.calnenex.osdk.ecgbrowser.RealTimeEcgBrowser;
import com.valbedor.common.buffer.DisplayReadMainBuffer;

/**
 * 数据监听
 */

public class MyDisplayReadListener implements DisplayReadMainBuffer.DisplayReadListener {
    private static MyDisplayReadListener instance;
    private EcgOpenApiCallback.RecordCallback mRecordCallback;
    public RealTimeEcgBrowser mEcgBrowser;
    /**
     * Marked volatile because the heartbeat thread reads it while the data thread writes it.
     */
    private volatile long lastEcgDateTime;
    /**
     * Packets counted since the last whole second; goes back to 0 each time a second is counted.
     */
    private int countEcgPackage = 0;
    /**
     * Seconds recorded since the last clearCounters call.
     */
    private int countSeconds = 0;
    /**
     * Latest level from addBattery; the heartbeat thread reads it for its timeout log.
     */
    private int battery;

    private MyDisplayReadListener() {
    }

    /**
     * Double-checked lazy creation of the single shared listener.
     */
    protected static MyDisplayReadListener getInstance() {
        if (instance == null) {
            synchronized (MyDisplayReadListener.class) {
                if (instance == null) {
                    instance = new MyDisplayReadListener();
                }
            }
        }
        return instance;
    }

    protected long getLastEcgDateTime() {
        return lastEcgDateTime;
    }

    protected void setLastEcgDateTime(long lastEcgDateTime) {
        this.lastEcgDateTime = lastEcgDateTime;
    }

    protected void setRecordCallback(EcgOpenApiCallback.RecordCallback recordCallback) {
        this.mRecordCallback = recordCallback;
    }


    @Override
    public void lowRAmplitude() {

    }

    @Override
    public void noise(int second) {

    }

    @Override
    public void touchEvent() {

    }

    @Override
    public void addTemperature(short temperature) {

    }

    @Override
    public void callback() {

    }

    @Override
    public void wrongR() {

    }

    @Override
    public void addAccelerate(short x, short y, short z) {
        // Events are dropped when no callback is set or the device is not connected.
        if (mRecordCallback != null && EcgSdkHelper.isConnected()) {
            mRecordCallback.addAccelerate(x, y, z);
        }
    }

    @Override
    public void addAccelerateVector(float value) {
        if (mRecordCallback != null && EcgSdkHelper.isConnected()) {
            mRecordCallback.addAccelerateVector(value);
        }
    }

    @Override
    public void addAccelerateState(double[] state) {

    }

    @Override
    public void addBattery(int num) {
        this.battery = num;
        if (mRecordCallback != null && EcgSdkHelper.isConnected()) {
            mRecordCallback.battery(num);
        }
    }

    @Override
    public void addEcgData(short[] realEcg) {
        // The timestamp is set before any check, so packets that arrive outside a record still
        // keep the heartbeat alive.
        lastEcgDateTime = System.currentTimeMillis();
        EcgSdkHelper.dataRunning = true;
        // Scaling happens once, and the same array goes to both the browser and the callback.
        int[] data = changeEcg2uv(realEcg);
        if (mEcgBrowser != null) {
            mEcgBrowser.ecgPackage(data);
        }
        // Packets count toward record time only while connected and really collecting.
        if (EcgSdkHelper.isConnected() && EcgSdkHelper.isRealCollection()) {
            if (mRecordCallback != null) {
                mRecordCallback.ecg(data);
            }
            countEcg();
        }
    }

    @Override
    public void findRtimeout() {

    }

    @Override
    public void addHr(int hr) {
        if (mRecordCallback != null && EcgSdkHelper.isConnected()) {
            mRecordCallback.heartRate(hr);
        }
    }

    @Override
    public void addRr(int rr) {
        if (mRecordCallback != null && EcgSdkHelper.isConnected()) {
            mRecordCallback.RR(rr);
        }
    }

    @Override
    public void addRhythmType(int type) {

    }

    @Override
    public void addAtrialFibrillation(int alarmIndex, int taglength) {
    }

    @Override
    public void addRtype(long gn, long ptime, int rr) {

    }

    @Override
    public void range(int type) {

    }

    @Override
    public void leadOff(boolean off) {
        if (mRecordCallback != null && EcgSdkHelper.isConnected()) {
            mRecordCallback.leadOff(off);
        }
    }

    /**
     * Each call counts one packet and compares the count with the sampling frequency. At 250, the
     * 250th call resets the packet count, sets countSeconds to 1, reports recordTime(1) and checks
     * the record mode.
     */
    private void countEcg() {
        countEcgPackage++;
        // With a sampling frequency of 0 or below, every packet counts as a full second.
        if (countEcgPackage >= EcgSdkHelper.getSamplingFrequency()) {
            countEcgPackage = 0;
            countSeconds++;
            if (mRecordCallback != null) {
                mRecordCallback.recordTime(countSeconds);
            }
            if (checkRecordFinished(countSeconds)) {
                EcgSdkHelper.stopRecord();
            }
        }
    }

    /**
     * Called from MyRecordUpdateListener.RecordStart, so each record counts from zero.
     */
    public void clearCounters() {
        countEcgPackage = 0;
        countSeconds = 0;
    }

    /**
     * Manual mode never finishes by time. Timed modes finish once the second count reaches their
     * limit, for example RECORD_MODE_600 at 600 seconds; any mode not listed returns false.
     */
    private boolean checkRecordFinished(int second) {
        switch (EcgOpenApi.getRecord_mode()) {
            case RECORD_MODE_MANUAL:
                break;
            case RECORD_MODE_30:
                if (second >= 30) {
                    return true;
                }
                break;
            case RECORD_MODE_60:
                if (second >= 60) {
                    return true;
                }
                break;
            case RECORD_MODE_600:
                if (second >= 10 * 60) {
                    return true;
                }
                break;
            case RECORD_MODE_1800:
                if (second >= 30 * 60) {
                    return true;
                }
                break;
            case RECORD_MODE_3600:
                if (second >= 60 * 60) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * 将采样值转化为UV（并量化）
     *
     * @param value 原始采样值（采用EcgSdkHelper.bitUV量化）
     */
    private int[] changeEcg2uv(short[] value) {
        // Each sample is multiplied by EcgSdkHelper.bitUV, and the int cast drops any fractional
        // part; a raw 100 with a bitUV of 2.5 becomes 250.
        int[] newValue = new int[value.length];
        for (int i = 0; i < value.length; i++) {
            newValue[i] = (int) (value[i] * EcgSdkHelper.bitUV);
        }
        return newValue;
    }

    /**
     * Last battery level received; 0 until addBattery is first called.
     */
    public int getBattery() {
        return battery;
    }
}
