/*
 * Paces delivery of buffered device data to display listeners on a reader thread. Each frame,
 * readframe works out how many ECG packages the elapsed wall time is worth at the sampling rate,
 * lets CheckOutputAndInput settle the quota against what is buffered and already delivered, then
 * readData walks the ring buffer while dataCallBack routes each package by type to whichever
 * listener is set. Only ECG packages count toward the quota; other types are forwarded along the
 * way. start must run before frames so the rate, counter and clock are fresh, and the flush
 * callback fires after every frame.
 */
package com.valbedor.common.buffer;

import android.util.Log;

import com.valbedor.common.Collector;
import com.valbedor.file.packages.TouchEventListener;
import com.valbedor.param.ecg.EcgAnalysisSimpleResult;
import com.valbedor.protocol.bytestream.ByteStreamDecoder;

import java.io.IOException;

/**
 *显示读数据主缓存
 */
public class DisplayReadMainBuffer extends BufferReadThread {
    /**
     * Decides per frame how many ECG packages may be released; it is given the sampling rate in
     * start and the frame rate on every frame.
     */
    private CheckOutputAndInput mCheckOutputAndInput = new CheckOutputAndInput();
    private DataListener.EcgListener ecgListener;
    private DataListener.HeartRateListener heartRateListener;
    private DataListener.RtypeListener rTypeListener;
    private DataListener.RrListener rrListener;
    private DataListener.RwaveCheckListener rwaveCheckListener;
    private DataListener.RhythmTypeListener rhythmTypeListener;
    private DataListener.BatteryListener batteryListener;
    private DataListener.TemperatureListener temperatureListener;
    private DataListener.AccelerateVectorListener accelerateListener;
    private TouchEventListener touchEventListener;
    private FlushCallback flushCallback;
    private long startTime = 0;
    /**
     * Time up to which elapsed time has already been turned into ECG packages; wantEcgNumPerFrame
     * moves it forward by whole sample periods only.
     */
    private long lastReadTime = 0;
    private int ecgSample = 200;//ecg采样率
    /**
     * ECG packages delivered since start; reset only in start and fed back into the check so
     * delivery can be compared with what the buffer holds.
     */
    private long countEcg = 0;


    @Override
    public void start() {
        // The rate is read here rather than in the constructor so each start picks up the
        // collector's current setting, and it is set before super.start lets frames run.
        ecgSample = Collector.getShareCollector().getmEcgSamplingFrequency();
        mCheckOutputAndInput.setEcgSample(ecgSample);
        countEcg = 0;
        // Both clocks start now so the first frame's elapsed time is measured from this start, not
        // from an earlier run.
        startTime = System.currentTimeMillis();
        lastReadTime = startTime;
        super.start();
        Log.d(DisplayReadMainBuffer.class.getSimpleName(), "start----  name=" + threadName);
    }

    public DisplayReadMainBuffer() {
        setName("DisplayReadMainBuffer");
        // 50 frames per second; readframe forwards this fps to the checker on each frame.
        setFps(50);
    }

    @Override
    public void readframe() {
        mCheckOutputAndInput.setFPs(fps);
        // Packages written since this reader's start package, i.e. how far the writer has moved
        // past the starting point.
        long curDirectSamplingNum = readAble.getLastPackageGroupNum().lastPackageNum - getStartPackageNum();
        int n = wantEcgNumPerFrame();

        // The checker's result, not n itself, is the quota handed to readData; the count actually
        // read may be lower if the buffer runs dry.
        int count = mCheckOutputAndInput.check(curDirectSamplingNum, countEcg, n);
        int cc = readData(count);
        countEcg = countEcg + cc;

        // Fires even when nothing was read, so listeners hear from every frame.
        if (flushCallback != null) {
            flushCallback.callback();
        }
    }


    /**
     * Turns the time since the last call into whole sample periods. With ecgSample 200, one period
     * is 1000 / 200 = 5 ms, so 23 ms elapsed gives n = 4 and a 3 ms remainder.
     */
    private int wantEcgNumPerFrame() {
        long curTime = System.currentTimeMillis();
        long offTime = curTime - lastReadTime;
        long onceTime = 1000 / ecgSample;
        int n = (int) (offTime / onceTime);

        long noFlush = offTime % onceTime;
        // Backing off by the remainder carries those 3 ms into the next frame instead of dropping
        // them, so rounding does not lose samples over many frames.
        lastReadTime = curTime - (int) noFlush;
        return n;
    }


    /**
     * 读取数据，并提供到回调方法上去
     *
     * @param count 要读取的次数
     * @return 实际上读取的次数(ECG)
     */
    private int readData(int count) {
        int ecgCount = 0;
        while (true) {
            // Checked before the first read too, so a quota of zero or less reads nothing.
            if (ecgCount >= count) return ecgCount;

            // The struct is reused for every package, so it is cleared first to keep an old
            // payload from carrying into this one.
            dataStruct.clear();
            //缓存中读取数据
            long readNum = readAble.read(readPosition, dataStruct);

            // An empty slot means the reader has caught up with the writer.
            if (dataStruct.isNoData()) return ecgCount;

            // A package number lower than the last one delivered means this slot holds older data;
            // stopping here leaves readPosition on it for the next frame.
            if (readNum < lastPackage.lastPackageNum) return ecgCount;

            //读一帧数据
            boolean isEcgData = dataCallBack(dataStruct);
            // Only ECG packages count against the quota; other types are delivered in passing, so
            // one call can forward more packages than count.
            if (isEcgData) ecgCount++;

            //读取成功
            lastPackage.lastPackageNum = readNum;
            readPosition++;
            //读取位置的处理
            if (readPosition >= readAble.length()) {
                // Ring buffer wrap: after the last slot, reading resumes at slot 0.
                readPosition = 0;
            }
            if (ecgCount >= count) return ecgCount;
        }
    }


    /**
     * Forwards one package to its listener by type and reports whether it was ECG. Cases 0 to 2
     * return true even with no ECG listener, so the quota still advances; every other type, known
     * or not, returns false.
     */
    private boolean dataCallBack(DataStruct dataStruct) {
        switch (dataStruct.type) {
            // ECG data
            case 0:
            case 1:
            case 2:
                if (ecgListener != null && dataStruct.data instanceof short[]) {
                    short[] data = (short[]) dataStruct.data;
                    ecgListener.addEcgData(data);
                }
                return true;
            // heart rate / analysis result
            case 23:
                // A null result still updates listeners: heart rate 0, an RR of 10000 and an
                // R-detection timeout.
                if (dataStruct.data == null) {
                    if (heartRateListener != null) heartRateListener.addHr(0);
                    if (rrListener != null) rrListener.addRr(10000);
                    if (rwaveCheckListener != null) rwaveCheckListener.findRtimeout();
                } else if (dataStruct.data instanceof EcgAnalysisSimpleResult) {
                    EcgAnalysisSimpleResult entity = (EcgAnalysisSimpleResult) dataStruct.data;
                    if (heartRateListener != null) heartRateListener.addHr(entity.heartRate);
                    if (rTypeListener != null)
                        rTypeListener.addRtype(entity.packageIndex, entity.lastDataIndex, entity.rType);
                    if (rrListener != null) rrListener.addRr(entity.rr);

                    if (rhythmTypeListener != null) rhythmTypeListener.addRhythmType(entity.rhythm);
                    if (rwaveCheckListener != null) {
                        if (entity.isAmplitudeLow) rwaveCheckListener.lowRAmplitude();
                        if (entity.isWrongR) rwaveCheckListener.wrongR();
                    }
                }
                break;
            // acceleration
            case 22:
                if (accelerateListener != null) {
                    short[] acc = (short[]) dataStruct.data;
                    // Each raw axis is scaled by 0.0039 before the three are combined into one
                    // magnitude; the raw shorts are also sent unchanged.
                    float x = ByteStreamDecoder.floatAcc(acc[0], (float) 0.0039);
                    float y = ByteStreamDecoder.floatAcc(acc[1], (float) 0.0039);
                    float z = ByteStreamDecoder.floatAcc(acc[2], (float) 0.0039);
                    float ret = ByteStreamDecoder.vectorSum(x, y, z);
                    accelerateListener.addAccelerateVector(ret);
                    accelerateListener.addAccelerate(acc[0], acc[1], acc[2]);
                }
                break;
            // temperature
            case 21:
                if (temperatureListener != null) {
                    Short temperatureTemp = (Short) dataStruct.data;
                    float ret = ByteStreamDecoder.floatTemp(temperatureTemp, true);
                    // Sent in tenths as a short: 36.5 becomes 365, and the cast drops further
                    // digits, so 36.57 also gives 365.
                    temperatureListener.addTemperature((short) (ret * 10));
                }
                break;
            // battery
            case -16777216:
                if (batteryListener != null) {
                    Short battery = (Short) dataStruct.data;
                    batteryListener.addBattery(battery);
                }
                break;

            // noise
            case 252:
                if (ecgListener != null) {
                    int[] nosie = (int[]) dataStruct.data;
                    ecgListener.noise(nosie[0]);
                }
                break;
            // range
            case 253:
                if (ecgListener != null) {
                    int[] range = (int[]) dataStruct.data;
                    ecgListener.range(range[0]);
                }
                break;
            // lead off
            case -16777213:
                if (ecgListener != null && dataStruct.data instanceof Boolean) {
                    boolean isLeadoff = (boolean) dataStruct.data;
                    ecgListener.leadOff(isLeadoff);
                }
                break;
            // abnormal rhythm, no listener
            case 250:
                int[] abnormal = (int[]) dataStruct.data;
                break;
            // atrial fibrillation
            case 251:
                if (rrListener != null) {
                    int[] atri = (int[]) dataStruct.data;
                    rrListener.addAtrialFibrillation(atri[0], atri[1]);
                }
                break;
            // touch event
            case -16777214:
                if (touchEventListener != null) {
                    touchEventListener.touchEvent();
                }
                break;
            // acceleration analysis state
            case 25:
                if (mAccAnaLysisiListener != null) {
                    double[] state = (double[]) dataStruct.data;
                    mAccAnaLysisiListener.addAccelerateState(state);
                }
                break;
        }
        return false;
    }

    public void setEcgListener(DataListener.EcgListener ecgListener) {
        this.ecgListener = ecgListener;
    }

    public void setHeartRateListener(DataListener.HeartRateListener heartRateListener) {
        this.heartRateListener = heartRateListener;
    }

    public void setrTypeListener(DataListener.RtypeListener rTypeListener) {
        this.rTypeListener = rTypeListener;
    }

    public void setBatteryListener(DataListener.BatteryListener batteryListener) {
        this.batteryListener = batteryListener;
    }

    public void setRrListener(DataListener.RrListener rrListener) {
        this.rrListener = rrListener;
    }

    public void setRwaveCheckListener(DataListener.RwaveCheckListener rwaveCheckListener) {
        this.rwaveCheckListener = rwaveCheckListener;
    }

    public void setRhythmTypeListener(DataListener.RhythmTypeListener rhythmTypeListener) {
        this.rhythmTypeListener = rhythmTypeListener;
    }

    public void setTemperatureListener(DataListener.TemperatureListener temperatureListener) {
        this.temperatureListener = temperatureListener;
    }

    public void setAccelerateListener(DataListener.AccelerateVectorListener accelerateListener) {
        this.accelerateListener = accelerateListener;
    }

    public void setTouchEventListener(TouchEventListener touchEventListener) {
        this.touchEventListener = touchEventListener;
    }

    /**
     * Lets one object take every callback; setDisplayReadListener registers it in each slot at
     * once.
     */
    public interface DisplayReadListener extends
            DataListener.BatteryListener,
            DataListener.AccelerateVectorListener,
            DataListener.EcgListener,
            TouchEventListener,
            DataListener.HeartRateListener,
            DataListener.RtypeListener,
            DataListener.RrListener,
            DataListener.RwaveCheckListener,
            DataListener.RhythmTypeListener,
            DataListener.TemperatureListener,
            DataListener.AccAnaLysisiListener,
            FlushCallback {

    }

    public void setFlushCallbackListener(FlushCallback flushCallback) {
        this.flushCallback = flushCallback;
    }

    /**
     * Overwrites every listener slot, including the flush callback, with the same object.
     */
    public void setDisplayReadListener(DisplayReadListener displayReadListener) {

        setAccelerateListener(displayReadListener);
        setBatteryListener(displayReadListener);
        setEcgListener(displayReadListener);
        setFlushCallbackListener(displayReadListener);
        setHeartRateListener(displayReadListener);
        setRhythmTypeListener(displayReadListener);
        setRrListener(displayReadListener);
        setrTypeListener(displayReadListener);
        setRwaveCheckListener(displayReadListener);
        setTemperatureListener(displayReadListener);
        setTouchEventListener(displayReadListener);
        setmAccAnaLysisiListener(displayReadListener);

    }

    @Override
    protected void onFinish() throws IOException {
        super.onFinish();
        // Back to defaults so a later start begins clean; countEcg is reset by start instead.
        startTime = 0;
        lastReadTime = 0;
        ecgSample = 200;

    }

    /**
     * Called once at the end of every frame, after that frame's packages have been forwarded.
     */
    public interface FlushCallback {
        void callback();
    }

    private DataListener.AccAnaLysisiListener mAccAnaLysisiListener;

    public void setmAccAnaLysisiListener(DataListener.AccAnaLysisiListener mAccAnaLysisiListener) {
        this.mAccAnaLysisiListener = mAccAnaLysisiListener;
    }
}
