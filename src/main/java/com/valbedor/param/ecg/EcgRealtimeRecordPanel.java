/*
 * Loads a window of a recorded ECG session from a chain of record files and prepares it for
 * display. The window is at most DEFAULT_PERIOD seconds long and ends at mEndTime. The constructor
 * reads the first file's header to learn which data types are present and at what rates, builds
 * the Collector and Scale, and then calls flushData. flushData resets the buffers, rereads ECG
 * packages, acceleration, temperature and beat-analysis results through the overridden add
 * callbacks, and converts the ECG into pixel columns. Scroll checks move mEndTime and reload the
 * window, while X zoom only rebuilds pixels from the packages already held. Mark events live in
 * their own list under their own lock, and screen pixel positions are turned into seconds before
 * events or beats are looked up.
 */
package com.valbedor.param.ecg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.format.Time;
import android.util.Log;

import com.valbedor.acclib.AccConstant;
import com.valbedor.acclib.AccVector;
import com.valbedor.common.Collector;
import com.valbedor.common.DeviceType;
import com.valbedor.common.Screen;
import com.valbedor.file.EcgTempAccFileReader;
import com.valbedor.file.Header;
import com.valbedor.file.Reader;
import com.valbedor.file.exception.UnknowFileException;
import com.valbedor.file.exception.UnsupportedVersionException;
import com.valbedor.file.packages.EcgAnalysisResultFileData;
import com.valbedor.file.packages.EventData;

import java.io.IOException;
import java.util.LinkedList;

public class EcgRealtimeRecordPanel extends EcgTempAccFileReader implements EcgCountPackageToPixel.EcgCounter {
    /**
     * Length of the loaded window in seconds. Scrolling and the initial end time move the window
     * by half this value, 30 seconds.
     */
    public static final int DEFAULT_PERIOD = 60;
    private String mSpeedString;
    private String mGainString;
    private Scale mScale;
    private EcgRender mEcgRender;
    private Collector mCollector;
    private int mEcgChannelNum;
    private SentHeartRate mSentHeartRate;
    /**
     * End of the loaded window, in seconds from the start of the record. flushData derives the
     * window start from it, so every scroll or seek changes this value first and then reloads.
     */
    private long mEndTime = 0L;
    /**
     * Window start in seconds, set only by flushData. It is the origin that pixel-based time
     * lookups add to their offsets.
     */
    private long mStartTime = 0L;
    private long mRecordlength;
    private EcgConstant.BTA_DATA_TYPE mBtaType;
    private EcgConstant.ECG_TYPE mEcgType;
    private boolean isacc, istemp, isecg, isAccAnalysis;
    private EcgPixelCache mEcgChannels;
    private TempData[] mTempData;
    private AccData[] mAccData;
    /**
     * Window length used by flushData and rebuildPixelCache. flushData resets it to DEFAULT_PERIOD
     * on every reload.
     */
    private int windowTime = DEFAULT_PERIOD;
    private Screen mScreen;
    private EcgDataHolder[] mEcgDataHolder;
    private long mPeriod = 0L;
    private EcgCountPackageToPixel mEcgCountPackageToPixel;
    /**
     * Counts each second of ECG received. It is bumped whenever the package count reaches a
     * multiple of the sampling frequency.
     */
    private int getDataNum = 0;
    /**
     * Number of ECG packages stored in mEcgDataHolder since the last allocateBuffers. It is also
     * the next free slot and the replay length for refreshPixelPackages.
     */
    private int getEcgDataNum = 0;
    /**
     * Multiplier from a one-per-second index to a temperature buffer slot. It is 1 unless the
     * header's temperature sample code is 1.
     */
    private int tempSampleRate = 1;
    /**
     * Acceleration vectors per second of window. It stays 1 when the header code is not 1, 2 or 3.
     */
    private int accSampleRate = 1;
    private float accBitValue = 0;
    RecordFiles record;
    long recordStartTime;
    int fileIndex;
    /**
     * Mark events ordered by ECG sample count, as the break-early scans below require. It is
     * replaced as a whole by readMarkEvent and read only while markEventBlock is held.
     */
    private LinkedList<MarkEvent> mMarkEvent = null;
    private Object markEventBlock = new Object();
    InitInfoStringListener infoStringListener;
    public void setMinitInfoStringListener(InitInfoStringListener listener){
        infoStringListener = listener;
    }

    private Object zoomBlock = new Object();
    public long getRecordStartTime(){
        return recordStartTime;
    }

    /**
     * A time of -1 opens the window at the end of the record; any other value is a position in
     * seconds. The header must list one of the ECG type codes, because its position indexes the
     * sample and gain arrays.
     */
    public EcgRealtimeRecordPanel(RecordFiles records, long time, SentHeartRate sentLatestHr) throws IOException, UnknowFileException, UnsupportedVersionException {
        record = records;
        mScreen = Screen.getShareScreen();
        mSentHeartRate = sentLatestHr;
        openFile(0);
        Reader reader = getmReader();
        reader.isIndexExist();
        Header header = reader.getmHeader();
        recordStartTime = header.recordTime;
        byte[] types = header.dataTypeArrayIds;
        int accidinfileposition = -1;
        byte acc = -1, temp = -1, ecg = -1, accanalysis = -1;
        EcgConstant.ECG_TYPE ecgtype = null;
        int ecgidinfileposition = -1, tempidinfileposition = -1;
        // Only the last code of each kind is kept. ECG codes 2, 3, 0 and 1 choose 8, 4, 1 and 3
        // lead layouts, 22 marks acceleration, 25 marks acceleration analysis and 21 marks
        // temperature.
        for (int i = 0; i < types.length; i++) {
            switch (types[i]) {
                case 2:
                    ecg = types[i];
                    ecgtype = EcgConstant.ECG_TYPE.ECG_8;
                    ecgidinfileposition = i;
                    break;
                case 3:
                    ecg = types[i];
                    ecgtype = EcgConstant.ECG_TYPE.ECG_4;
                    ecgidinfileposition = i;
                    break;
                case 0:
                    ecg = types[i];
                    ecgtype = EcgConstant.ECG_TYPE.ECG_1;
                    ecgidinfileposition = i;
                    break;
                case 1:
                    ecg = types[i];
                    ecgtype = EcgConstant.ECG_TYPE.ECG_3;
                    ecgidinfileposition = i;
                    break;
                case 22:
                    acc = types[i];
                    accidinfileposition = i;
                    break;
                case 25:
                    accanalysis = types[i];
                    break;
                case 21:
                    temp = types[i];
                    tempidinfileposition = i;
                    break;
                default:
                    break;
            }
        }
        mEcgType = ecgtype;
        // The header stores a rate code, not a frequency. For example, code 2 becomes 200 Hz, and
        // code 5 becomes 512 Hz.
        int ecgsample = header.dataTypeArraySample[ecgidinfileposition];
        // unknown codes are used as the frequency itself
        int samplefrequency = ecgsample;
        switch (ecgsample) {
            case 0:
                samplefrequency = 100;
                break;
            case 1:
                samplefrequency = 128;
                break;
            case 2:
                samplefrequency = 200;
                break;
            case 3:
                samplefrequency = 256;
                break;
            case 4:
                samplefrequency = 500;
                break;
            case 5:
                samplefrequency = 512;
                break;
        }
        byte gain = (byte) header.dataTypeArrayGain[ecgidinfileposition];
        isacc = acc != -1;
        istemp = temp != -1;
        isecg = ecg != -1;
        isAccAnalysis = accanalysis != -1;
        // Presence of acceleration and temperature picks one of four battery data layouts. With
        // both present the layout is BAT_TEMP_ACC, with neither it is BAT.
        mBtaType = isacc && istemp ? EcgConstant.BTA_DATA_TYPE.BAT_TEMP_ACC : isacc && !istemp ? EcgConstant.BTA_DATA_TYPE.BAT_ACC : !isacc && istemp ? EcgConstant.BTA_DATA_TYPE.BAT_TEMP : EcgConstant.BTA_DATA_TYPE.BAT;
        if (istemp) {
            // With sample code 1 the temperature rate becomes 60 / 12 = 5 slots per second.
            // getTempData and getIndexTemp multiply their index by this value.
            if (header.dataTypeArraySample[tempidinfileposition] == 1) {
                tempSampleRate = 60 / 12;
            }
        }
        if (isacc) {
            // Rate code 1, 2 or 3 gives 5, 25 or 50 vectors per second. addAccData scales raw axes
            // by accBitValue, which stays 0 unless the precision code is 1.
            byte accs = (byte) header.dataTypeArraySample[accidinfileposition];
            switch ((int) accs) {
                case 1:
                    accSampleRate = 5;
                    break;
                case 2:
                    accSampleRate = 25;
                    break;
                case 3:

                    accSampleRate = 50;
                    break;
            }
            if (header.dataTypeArrayPrecision[accidinfileposition] == 1) {
                accBitValue = 0.0039f;
            }
        }
        DeviceType.DEVICE_TYPE devicetype = DeviceType.DEVICE_TYPE.A05;
        // A zero record time selects device type A05; any other value selects A04.
        if (header.recordTime == 0) {
            devicetype = DeviceType.DEVICE_TYPE.A05;
        } else {
            devicetype = DeviceType.DEVICE_TYPE.A04;
        }
        //需要分辨采集仪型号
        mCollector = new Collector(mEcgType, samplefrequency, 200, mBtaType, 0, 0, devicetype);
        // Overrides the Collector's ECG scaling limits with a 4096-count range over 3 units of
        // voltage.
        mCollector.ECG_MAX_BIT = 4096;
        mCollector.ECG_MAX_VOLTAGE = 3;
        mCollector.toString();
        Log.w("EcgPanel", "mCollector:" + mCollector.toString());
        // A duration of -1 stops construction here, before the renderer, scale, pixel cache and
        // data buffers are built.
        mRecordlength = records.duration;
        if (mRecordlength == -1) {
            return;
        }
        long start, end;
        // Example: with a record length of 500 s and time 100, the end is 100 + 30 = 130. The
        // window then covers 70 to 130 s. Time -1 gives an end of 530, which is capped to 500.
        if (time == -1) {
            start = mRecordlength;
        } else {
            start = time;
        }
        end = start + DEFAULT_PERIOD / 2;
        if (mRecordlength <= end) {
            this.mEndTime = mRecordlength;
        } else {
            this.mEndTime = end;
        }
        Log.v("EcgRealtimeRecordPanel", "recordname:" + record.recordName + ",len=" + mRecordlength + ",currentTime=" + time+",mEndTime="+mEndTime);
        mEcgRender = new EcgRender();
        mEcgChannelNum = EcgConstant.ECG_TYPE.getChannelNum(mEcgType);
        Log.e(this.getClass().getSimpleName(), "init---  mScreen.getmInchSize()=" + mScreen.getmInchSize() + ",mScreen.getPPI():" + mScreen.getPPI());
        Log.e(this.getClass().getSimpleName(), "init---  mScreen.getYDPMM():" + mScreen.getYDPMM() + ",mScreen.getXDPMM():" + mScreen.getXDPMM());
        mScale = new Scale(mScreen, mCollector, mEcgRender);
        updateInfoStrings();
        flushData();

    }

    public EcgRender getmEcgRender() {
        return mEcgRender;
    }

    public Collector getmCollector() {
        return mCollector;
    }

    public EcgConstant.BTA_DATA_TYPE getmBtaType() {
        return mBtaType;
    }

    public Scale getmScale() {
        return mScale;
    }

    /**
     * Seeks to a new position using the same rule as the constructor, then reloads the window.
     * Nothing happens when the record length is unknown, that is -1.
     */
    public void setTime(long time) throws UnknowFileException, UnsupportedVersionException {
        long start, end;
        if (mRecordlength == -1) {
            Log.d("EcgRealtimeRecordPanel", "record name:" + record.recordName + ",len=" + mRecordlength);
            return;
        }
        if (time == -1) {
            start = mRecordlength;
        } else {
            start = time;
        }
        end = start + DEFAULT_PERIOD / 2;
        if (mRecordlength <= end) {
            this.mEndTime = mRecordlength;
        } else {
            this.mEndTime = end;
        }
        flushData();
    }


    /**
     * Replaces the mark list with the event seconds stored in the first file, each converted to an
     * ECG sample count. This reopens file 0, so the reader is left on that file afterwards.
     */
    public void readMarkEvent() throws IOException, UnknowFileException, UnsupportedVersionException {
        if (record == null)
            return;
        synchronized (markEventBlock) {
            openFile(0);
            Reader reader = getmReader();
            if (!reader.isIndexExist()) return;
            short[] list = reader.getEvent();
            if (list == null)
                return;
            LinkedList<MarkEvent> events = new LinkedList<MarkEvent>();
            for (int i = 0; i < list.length; i++) {
                MarkEvent one = new MarkEvent();
                // Event entries are seconds, and they are stored as sample counts. For example, 12
                // s at 200 Hz becomes count 2400, with event type 0.
                one.set((byte) 0, list[i] * mCollector.getmEcgSamplingFrequency());
                events.add(one);
            }
            mMarkEvent = events;
            Log.d(this.getClass().getSimpleName(), "mMarkEvent.size=" + mMarkEvent.size() + "list.len=" + list.length);
        }
    }

    public int markSize() {
        synchronized (markEventBlock) {
            if (mMarkEvent != null && !mMarkEvent.isEmpty()) {
                return mMarkEvent.size();
            }
            return 0;
        }
    }

    public boolean existMarkEvent() {
        synchronized (markEventBlock) {
            if (mMarkEvent == null || mMarkEvent.isEmpty()) {
                return false;
            }
            return true;
        }
    }

    /**
     * Returns a shallow clone under the lock, so callers can iterate it without holding
     * markEventBlock. The nested existMarkEvent call takes the same lock again, which Java
     * monitors allow.
     */
    public LinkedList<MarkEvent> copyMarkEvent() {
        synchronized (markEventBlock) {
            if (existMarkEvent()) {
                return (LinkedList<MarkEvent>) mMarkEvent.clone();
            } else {
                return null;
            }
        }
    }

    /**
     * Fills linkedList with the marks whose time falls between the left and right screen pixels.
     * Each mark's time is its sample count divided by the sampling frequency, compared with window
     * start plus pixel offset.
     */
    public void getEventInScreen(int xStart, int left, int right, LinkedList<MarkEvent> linkedList) {
        if (!existMarkEvent())
            return;
        // Example: with xStart -400, left 0 and 100 pixels per second, the offset is 4.0 s. That
        // is added to the panel start time.
        float xStartTime = this.getTimeIndex(xStart, left);
        xStartTime += this.getPanelStartTime();
        float xEndTime = this.getTimeIndex(xStart, right);
        xEndTime += this.getPanelStartTime();
        float ecgsamplefrequency = getmEcgSamplingFrequency();
        synchronized (linkedList) {
            linkedList.clear();
            synchronized (markEventBlock) {
                for (MarkEvent markEvent : mMarkEvent) {
                    float time = markEvent.getEcgCount() / ecgsamplefrequency;
                    if (time < xStartTime) continue;
                    // Marks are in ascending order, so the first one past the right edge ends the
                    // scan.
                    if (time > xEndTime) break;
                    linkedList.add(markEvent);
                }
            }
        }
    }

    /**
     * lastHeartRate is the last value sent to mSentHeartRate, so unchanged rates are not resent.
     * lastStartTime and lastEndTime hold the span of the last beat lookup.
     */
    int lastHeartRate = -1;
    float lastStartTime = -1;
    float lastEndTime = -1;

    /**
     * Collects beats inside the visible span into linkedList when needCollect is set, and derives
     * a heart rate to send. An empty analysis list sends 0 once.
     */
    public void getRtypeInScreen(int xStart, int left, int right,
                                 LinkedList<EcgAnalysisSimpleResult> linkedList, boolean needCollect) {
        if (ecgAnalysisResults.isEmpty()) {
            if (mSentHeartRate != null && lastHeartRate != 0) {
                lastHeartRate = 0;
                mSentHeartRate.add(lastHeartRate);
            }
            return;
        }
        float xStartTime = this.getTimeIndex(xStart, left);
        xStartTime += this.getPanelStartTime();
        float xEndTime = this.getTimeIndex(xStart, right);
        xEndTime += this.getPanelStartTime();
        float ecgsamplefrequency = getmEcgSamplingFrequency();

        //判断上次获取心率时间点和这次时间点是否可以覆盖
        synchronized (linkedList) {
            // The lookup is skipped while linkedList still holds results and the previous span
            // covers the current one. For example, with a last span of 10 to 20 s, a current span
            // of 12 to 18 s returns early.
            if (linkedList.isEmpty() || lastStartTime > xStartTime || lastEndTime < xEndTime) {
                lastStartTime = xStartTime;
                lastEndTime = xEndTime;
            } else {
                return;
            }

            LinkedList<Short> rrList = new LinkedList<>();

            linkedList.clear();
            synchronized (ecgAnalysisResults) {
                for (EcgAnalysisSimpleResult result : ecgAnalysisResults) {
                    if (result.heartRate == 0) continue;
                    float time = result.packageIndex / ecgsamplefrequency;
                    // RR intervals are gathered before the start check. The rate therefore uses
                    // every nonzero-rate beat from the buffer start up to the right edge, not just
                    // the visible ones.
                    rrList.add(result.rr);
                    if (time < xStartTime) continue;
                    if (time > xEndTime) {
                        break;
                    }
                    if (needCollect)
                        linkedList.add(result);
                }
            }
            int heartRate = RrUtil.countHr(rrList);

            // Negative results are not sent, and a rate equal to the last one sent is suppressed.
            if (heartRate >= 0 && mSentHeartRate != null && heartRate != lastHeartRate) {
                lastHeartRate = heartRate;
                mSentHeartRate.add(lastHeartRate);
            }
        }
    }

    /**
     * Stores in temp the last mark before the visible span and the first mark after it, each with
     * its list index, or null and -1 if there is none. Example: marks at 5, 12 and 30 s with a
     * span of 10 to 20 s give prev 5 s at index 0 and next 30 s at index 2.
     */
    public void checkPreviousAndNext(int xStart, int left, int right, PreviousAndNext temp) {
        if (!existMarkEvent())
            return;
        if (temp == null)
            return;
        final float xStartTime = this.getTimeIndex(xStart, left) + this.getPanelStartTime();
        final float xEndTime = this.getTimeIndex(xStart, right) + this.getPanelStartTime();
        final float ecgsamplefrequency = getmEcgSamplingFrequency();
        boolean find = false, prev = false, next = false;
        int index = 0, previndex = 0;
        MarkEvent ptemp = null;
        synchronized (markEventBlock) {
            for (MarkEvent markEvent : mMarkEvent) {
                float time = markEvent.getEcgCount() / ecgsamplefrequency;
                // ptemp tracks the latest mark before the span start. It is committed when the
                // first mark at or after the start is reached.
                if (find == false) {
                    if (time < xStartTime) {
                        ptemp = new MarkEvent(markEvent);
                        previndex = index;
                    } else {
                        if (ptemp != null) {
                            temp.setPrev(ptemp, previndex);
                            prev = true;
                        }
                        find = true;
                    }
                }
                if (!next && time > xEndTime) {
                    temp.setNext(new MarkEvent(markEvent), index);
                    next = true;
                }
                index++;
            }
        }
        // Reaching here without prev means either every mark lies before the span, so ptemp is
        // used, or there is no earlier mark.
        if (!prev)
            if (find || ptemp == null)
                temp.setPrev(null, -1);
            else temp.setPrev(ptemp, previndex);
        if (!next) {
            temp.setNext(null, -1);
            Log.e(this.getClass().getSimpleName(), "checkPreviousAndNext getNextEvent : no next");
        }
    }

    /**
     * Returns a copy of the latest mark strictly before the left screen edge, or null. Times are
     * truncated to whole seconds before the comparison, so a mark at 9.8 s counts as 9.
     */
    public MarkEvent getPreviousEvent(int xStart, int left) {
        if (!existMarkEvent())
            return null;
        final float xStartTime = this.getTimeIndex(xStart, left) + this.getPanelStartTime();
        final float ecgsamplefrequency = getmEcgSamplingFrequency();
        synchronized (markEventBlock) {
            long firsttime = (long) (mMarkEvent.getFirst().getEcgCount() / ecgsamplefrequency);
            if (firsttime >= xStartTime) {
                return null;
            }
            MarkEvent ptemp = null;
            for (MarkEvent markEvent : mMarkEvent) {
                long time = (long) (markEvent.getEcgCount() / ecgsamplefrequency);
                if (time < xStartTime) {
                    ptemp = new MarkEvent(markEvent);
                } else if (time >= xStartTime) {
                    return ptemp;
                }
            }
            return ptemp;
        }
    }

    /**
     * Returns a copy of the first mark whose truncated second is after the left edge, or null when
     * even the last mark is not later.
     */
    public MarkEvent getNextEvent(int xStart, int left) {
        if (!existMarkEvent())
            return null;
        final float xStartTime = this.getTimeIndex(xStart, left) + this.getPanelStartTime();
        final float ecgsamplefrequency = getmEcgSamplingFrequency();
        synchronized (markEventBlock) {
            long lasttime = (long) (mMarkEvent.getLast().getEcgCount() / ecgsamplefrequency);
            if (lasttime <= xStartTime) {
                return null;
            }
            for (MarkEvent markEvent : mMarkEvent) {
                long time = (long) (markEvent.getEcgCount() / ecgsamplefrequency);
                if (time > xStartTime) {
                    MarkEvent ne = new MarkEvent(markEvent);
                    return ne;
                }
            }
        }
        return null;
    }

    public EcgConstant.ECG_TYPE getEcgType() {
        return mEcgType;
    }

    /**
     * This flag is true while flushData is rebuilding the buffers, so outside readers can tell a
     * reload is in progress.
     */
    public boolean flushData = false;
    //当时间窗口从新设置时调用
    public void flushData() throws UnknowFileException, UnsupportedVersionException {
        // Locked on this, so EcgDataHolderToData never sees buffers replaced halfway through a
        // reload.
        synchronized (this) {
            flushData = true;
            long start, end;
            windowTime = DEFAULT_PERIOD;
            end = mEndTime;
            start = end - windowTime;
            int len = DEFAULT_PERIOD;
            // Near the record start the window shrinks instead of running negative. For example,
            // mEndTime 45 gives a window of 0 to 45 s, while mEndTime 100 gives 40 to 100 s with
            // length 60.
            if (start <= 0) {
                start = 0;
                end = mEndTime <= 0 ? 1 : mEndTime;
                len = (int) end;
            }
            mStartTime = start;

            // ECG slots are seconds times the sampling frequency, for example 60 × 200 = 12000
            // packages. The acceleration and temperature buffers are sized by their own per-second
            // rates.
            allocateBuffers((int) (len * getmEcgSamplingFrequency()), accSampleRate * len, tempSampleRate * len);
            readRecordData(start, len);
            // The pixel cache is sized to the window length at the current speed. It must be
            // replaced before refreshPixelPackages so that converted pixels land in the new cache.
            int channelpixels = (int) (len * this.getmScale().getPixelNumPerSec());
            mEcgChannels = new EcgPixelCache(mEcgType, channelpixels);
            refreshPixelPackages();
            flushData = false;
        }
    }

    /**
     * Reads len seconds starting at msecond across the file chain and returns the seconds
     * requested from the readers, or -1 for a start outside the record or file list, or on an I/O
     * error. The length is first cut to the end of the record.
     */
    int readRecordData(long msecond, int len) throws UnknowFileException, UnsupportedVersionException {
        try {
            if (msecond >= mRecordlength || msecond <0) return -1;
            if (mRecordlength < msecond + len) {
                len = (int) (mRecordlength - msecond);
            }
            // File choice and offset assume each file covers 3600 seconds of the record. For
            // example, second 7300 is in file 2 at offset 100.
            int itemindex = (int) (msecond / 3600);
            int filecount = record.Size();
            if (itemindex >= filecount || itemindex<0) return -1;
            openFile(itemindex);
            // Seconds remaining in the opened file from the offset. When this covers the request,
            // a single read is enough.
            long firstlen = getmReader().getSize() - (msecond % 3600);
            Log.d(this.getClass().getSimpleName(), "read--  firstFileLeft=" + firstlen + ",start=" + msecond + ",len=" + len + ",filenum=" + filecount + ",firstfilesize=" + getmReader().getSize());
            if (firstlen >= len) {
                read((short) (msecond % 3600), (short) len);
                return len;
            }
            read((short) (msecond % 3600), (short) firstlen);
            int readednum = 0;
            readednum += firstlen;
            itemindex += 1;
            // Continues from offset 0 of each following file until len is reached or the files run
            // out.
            while (readednum < len) {
                if (itemindex >= filecount) break;
                openFile(itemindex);

                int filelen = getmReader().getSize();
                int readlen = (int) (len - readednum);
                if (readlen > filelen) {
                    read((short) 0, (short) filelen);
                    readednum += filelen;
                } else {
                    read((short) 0, (short) readlen);
                    readednum += readlen;
                }
                itemindex++;
            }
            return readednum;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Opens the record file at this position in the chain through the inherited open. Later
     * getmReader calls then refer to that file.
     */
    void openFile(int index) throws IOException, UnknowFileException, UnsupportedVersionException {
        String filename = record.getFullname(index);
        Log.d(this.getClass().getSimpleName(), "open---itemindex=" + index + ",filename=" + filename);
        open(filename);
    }

    //功能：输入开始和结束位置，则返回EcgDataHolder[]转换后的short[][]数据
    //参数：start_time为开始时间,end_time为结束时间
    //返回：心电short[][]数据
    public short[][] EcgDataHolderToData(int start_time, int end_time) {
        // Indexes are package positions in mEcgDataHolder, with the end exclusive and clamped to
        // length - 1. For example, start -5 and end 20000 with 12000 holders give 0 to 11999, that
        // is 11999 columns. The stored signed values are shifted back up by 2048.
        Log.v(EcgRealtimeRecordPanel.class.getName(), "EcgDataHolderToData start_time=" + start_time + ",end_time=" + end_time + ",mEcgDataHolder.length=" + (mEcgDataHolder == null ? -1 : mEcgDataHolder.length));
        synchronized (this) {
            if (mEcgDataHolder == null)
                return null;
            int start_time_index, end_time_index;
            if (start_time < 0) start_time_index = 0;
            else start_time_index = start_time;
            if (end_time >= mEcgDataHolder.length) end_time_index = mEcgDataHolder.length - 1;
            else end_time_index = end_time;
            int len = end_time_index - start_time_index;
            int leadnum = mEcgChannelNum;
            // An empty or reversed range gives null, just as a missing buffer does.
            if (len <= 0) return null;
            Log.v(EcgRealtimeRecordPanel.class.getName(), "EcgDataHolderToData leadNum=" + leadnum + ",len=" + len);
            short[][] data = new short[leadnum][len];
            for (int i = start_time_index; i < end_time_index; i++) {
                EcgDataHolder holder = mEcgDataHolder[i];
                short[] d = holder.ecgData;
                if (d == null) {
                    // No sample here: the raw baseline 2048, not 0 (which reads as -2048).
                    for (int j = 0; j < leadnum; j++) data[j][i - start_time_index] = 2048;
                    continue;
                }
                for (int j = 0; j < d.length; j++) {
                    data[j][i - start_time_index] = (short) (d[j] + 2048);
                }
            }
            return data;
        }
    }

    public long getmFileLen() {
        return mRecordlength;
    }

    public long getPanelStartTime() {
        return mStartTime;
    }


    public final static String LONG_DATE_TIME = "%Y/%m/%d %H:%M:%S";

    /**
     * Formats the wall-clock time of a second offset from the window start.
     */
    public String getTimeLongString(long offset) {
        return timeOffsetSeconds(recordStartTime, (mStartTime + offset), LONG_DATE_TIME);
    }

    /**
     * time is in milliseconds and offset in whole seconds. The formatted moment is therefore time
     * + offset × 1000, using the strftime-style pattern of android.text.format.Time.
     */
    public static String timeOffsetSeconds(long time, long offset, String fmt) {
        Time t = new Time();
        t.set(time + offset * 1000);
        return t.format(fmt);
    }


    /**
     * Converts an ECG sample count to seconds from the record start, not from the window start.
     */
    public String getMarkTime(long count) {
        return timeOffsetSeconds(recordStartTime, (long) (count / getmEcgSamplingFrequency()), LONG_DATE_TIME);
    }

    Paint textPaint = new Paint();
    Paint rectPaint = new Paint();

    /**
     * Draws a time ruler above the rect bottom, with a tick and a date label every few seconds.
     * startX is the horizontal scroll offset in pixels, and it is negative once the trace has been
     * scrolled left.
     */
    public void drawTimeString(Canvas canvas, Rect rect, float startX, float textsize, float sizeRatio) {
        float size = textsize * sizeRatio;
        float ruleh = (float) (textsize * 0.200);
        float modeh = textsize * 1;
        float modew = ruleh / 2;
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(size);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The label spacing must fit the full date text plus 20 pixels. For example, a 180-pixel
        // label at 75 pixels per second gives ceil(200 / 75) = 3 s between ticks.
        float textlen = textPaint.measureText(getTimeLongString(0)) + 20f;

        float drawpersecond = mScale.getPixelNumPerSec();
        int seconds = (int) Math.ceil(textlen / drawpersecond);
        if (seconds <= 0) seconds = 1;

        float bottom = rect.bottom - textsize * 5;
        rectPaint.setColor(0xFFF7A8AB);
        rectPaint.setColor(0xFFFF0000);
        rectPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rect.left, bottom - ruleh, rect.right, bottom, rectPaint);
        // The first labelled second is the one at the left edge, minus one so that a partly
        // visible label is still drawn. For example, startX -450 at 75 pixels per second gives
        // second 6, then 5.
        int lefttime = (int) (-startX / drawpersecond);
        float width = -startX + rect.width();
        int righttime = Math.round(width / drawpersecond) + 1;
        lefttime -= 1;
        for (int i = lefttime; i < righttime; i += seconds) {
            float x = i * drawpersecond + startX;
            x += rect.left;
            canvas.drawRect(x - modew, bottom, x + modew, bottom + modeh, rectPaint);
            String strarea = getTimeLongString(i);
            textPaint.setColor(Color.BLACK);
            canvas.drawText(strarea, x, bottom + size, textPaint);
        }
        float x = rect.centerX();
    }

    /**
     * A non-negative drag while the window does not start at zero moves the end back by 30 s, or
     * to 60 s near the start, and then reloads. The return value tells the caller whether new data
     * was loaded.
     */
    public boolean checkMoveLeftFrushData(int distance) throws UnknowFileException, UnsupportedVersionException {
        if (distance >= 0 && mStartTime > 0) {
            if (mStartTime > DEFAULT_PERIOD / 2)
                mEndTime -= DEFAULT_PERIOD / 2;
            else
                mEndTime = DEFAULT_PERIOD;
            flushData();
            return true;
        }
        return false;
    }

    public boolean checkMoveRightFrushData(int distance, int gdleft) throws UnknowFileException, UnsupportedVersionException {
        boolean changedata = false;
        // A reload happens when the scroll reaches the channel width and the window end is still
        // short of the record's last second. The end then moves forward by 30 s, or to the record
        // length if less remains.
        if (gdleft - distance >= mEcgChannels.getSingleChannelWidth() && mEndTime < (int) mRecordlength - 1) {
            if ((long) ((int) mRecordlength - mEndTime) < DEFAULT_PERIOD / 2) {
                mEndTime = (int) mRecordlength;
            } else
                mEndTime += DEFAULT_PERIOD / 2;
            flushData();
            changedata = true;
        }
        return changedata;
    }


    /**
     * Reports whether a move reaches beyond the loaded pixels. A negative screenWidth tests
     * whether distance is below it; a positive one tests whether margin minus the overshoot is
     * under one channel width.
     */
    public boolean checkMoveX(int distance, int screenWidth, int margin) {
        boolean result = false;
        int outscreen = distance - screenWidth;
        if (screenWidth < 0) {
            if (outscreen < 0) {
                result = true;
            }
        } else if (screenWidth > 0) {
            if (margin - outscreen < mEcgChannels.getSingleChannelWidth()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Converts a screen pixel to seconds from the window start. For example, startX -250, pixel 50
     * and 100 pixels per second give 3.0 s.
     */
    public float getTimeIndex(int startX, int timePixIndex) {
        float temp = startX * -1 + timePixIndex;
        float index = temp / mScale.getPixelNumPerSec();
        return index;
    }

    public int getX(int min) {
        return (int) (min * mScale.getPixelNumPerSec());
    }

    public String getTimeString(int min) {
        return getTimeLongString(min);
    }

    /**
     * Replays every stored ECG package through a new converter. The converter is created with this
     * object as its EcgCounter, which supplies the pixels-per-package ratio and receives pixels
     * through addPixel.
     */
    void refreshPixelPackages() {
        mEcgCountPackageToPixel = new EcgCountPackageToPixel(this);
        int len = getEcgDataNum;
        if (mEcgDataHolder == null) return;
        if (len > mEcgDataHolder.length) len = mEcgDataHolder.length;
        for (int i = 0; i < len; i++) {
            EcgDataHolder holder = mEcgDataHolder[i];
            if (holder != null && holder.ecgData != null) {
                mEcgCountPackageToPixel.addPackage(holder.ecgData);
            }
        }
    }

    /**
     * Arguments are buffer sizes in slots, not rates. Counters and analysis results are cleared so
     * that the add callbacks refill from index 0.
     */
    void allocateBuffers(int ecgsamplefreq, int accsamplefreq, int tempsamplefreq) {
        getDataNum = 0;
        getEcgDataNum = 0;
        tempDataCount = accDataCount = 0;
        synchronized (ecgAnalysisResults) {
            ecgAnalysisResults.clear();
        }
        // Every holder is created up front, so addEcgData only assigns its array. Slots that are
        // never filled keep a null ecgData.
        mEcgDataHolder = new EcgDataHolder[ecgsamplefreq];
        for (int i = 0; i < mEcgDataHolder.length; i++) {
            mEcgDataHolder[i] = new EcgDataHolder();
        }
        mAccData = new AccData[accsamplefreq];
        for (int i = 0; i < mAccData.length; i++) {
            mAccData[i] = new AccData();
        }
        mTempData = new TempData[tempsamplefreq];
        for (int i = 0; i < mTempData.length; i++) {
            mTempData[i] = new TempData();
        }
    }

    /**
     * Indexes outside the buffer are clamped to the first or last slot.
     */
    public AccData getAccData(int index) {
        if (index <= 0) {
            index = 0;
        } else if (index > mAccData.length - 1) {
            index = mAccData.length - 1;
        }
        return mAccData[index];
    }

    /**
     * The index is in seconds and is scaled by tempSampleRate before clamping.
     */
    public TempData getTempData(int index) {
        index *= tempSampleRate;
        if (index <= 0) {
            index = 0;
        } else if (index > mTempData.length - 1) {
            index = mTempData.length - 1;
        }
        return mTempData[index];
    }

    public int getmEcgVoltageGain() {
        return mCollector.getmEcgGain();
    }

    @Override
    public float getmEcgSamplingFrequency() {
        return mCollector.getmEcgSamplingFrequency();
    }

    @Override
    public void addPixel(short[] shorts) {
        mEcgChannels.add(shorts);
    }

    @Override
    public float getOnePixelPackageNum() {
        return mScale.getOnePixelPackageNum();
    }

    @Override
    public int getEcgNum() {
        return mEcgChannelNum;
    }

    public double getPixelNumPerMV() {
        return mScale.getPixelNumPerMV();
    }

    public PixelQueue[] getChannels() {
        return mEcgChannels.getChannels();
    }

    public float getmHorizontalPixelNumsPerMillimetre() {
        return mScreen.getXDPMM();
    }

    public float getmVerticalPixelNumsPerMillimetre() {
        return mScreen.getYDPMM();
    }


    /**
     * A speed change alters pixels per second, so the pixel cache is rebuilt from the held
     * packages without rereading any files. Y zoom only changes gain and the info strings.
     */
    public void zoomInX() {
        mScale.changeSpeedDown();
        updateInfoStrings();
        rebuildPixelCache();
    }

    public void zoomInY() {
        mScale.changeGainDown();
        updateInfoStrings();
    }

    public void zoomOutX() {
        mScale.changeSpeedUp();
        updateInfoStrings();
        rebuildPixelCache();
    }

    public void zoomOutY() {
        mScale.changeGainUp();
        updateInfoStrings();
    }

    /**
     * The listener receives gain and speed multiplied by ten as integers. For example, 10.0 MM/mV
     * and 25.0 MM/S are sent as 100 and 250.
     */
    void updateInfoStrings() {
        setSpeedString(mScale.getmSpeed() + " " + "MM/S");
        setGainString(mScale.getmGain() + " " + "MM/mV");
        if(infoStringListener!=null){
            infoStringListener.infoChanged((int)(mScale.getmGain()*10),(int)(mScale.getmSpeed()*10));
        }
    }

    public float getmSpeed() {
        return mScale.getmSpeed();
    }

    public float getmGain() {
        return mScale.getmGain();
    }

    public String getmSpeedString() {
        return mSpeedString;
    }

    void setSpeedString(String mSpeedString) {
        this.mSpeedString = mSpeedString;
    }

    public String getmGainString() {
        return mGainString;
    }

    void setGainString(String mGainString) {
        this.mGainString = mGainString;
    }

    /**
     * Uses the same window-length rule as flushData but keeps the loaded data, so only the pixel
     * width changes with the new speed.
     */
    void rebuildPixelCache() {
        int start, end;
        end = (int) mEndTime;
        start = end - windowTime;
        int len = windowTime;
        if (start <= 0) {
            start = 0;
            end = (int) (mEndTime <= 0 ? 1 : mEndTime);
            len = end;
        }
        int pixels = (int) ((len) * mScale.getPixelNumPerSec());
        mEcgChannels = new EcgPixelCache(mEcgType, pixels);
        refreshPixelPackages();
    }

    public int getChannelWidth() {
        return mEcgChannels.getSingleChannelWidth();
    }

    public short getIndexTemp(int index) {
        // 501 is returned when no temperature buffer exists.
        short temp = 501;
        if (mTempData == null) {
            return temp;
        }
        // The index is scaled and clamped just as in getTempData. A null slot keeps the default
        // value.
        index *= tempSampleRate;
        if (index <= 0) {
            index = 0;
        } else if (index > mTempData.length - 1) {
            index = mTempData.length - 1;
        }
        if (mTempData[index] != null)
            temp = mTempData[index].temp;
        return temp;
    }

    MoveCheckLevelCallback moveCheckLevelCallback;

    public void setMoveCheckLevelCallback(MoveCheckLevelCallback callback) {
        moveCheckLevelCallback = callback;
    }

    /**
     * Tells whether motion above the current level occurs in an acceleration stretch centred on
     * second index. The callback's level 1, 2 or 3 selects the LOW, MID or HIGH group, and any
     * other level gives false.
     */
    public boolean getIndexAccState(int index) {
        if (mAccData == null) {
            return false;
        }
        if (moveCheckLevelCallback == null) {
            return false;
        }
        int level = moveCheckLevelCallback.getLevel();
        AccConstant.ACC_SET_GROUP group = null;
        switch (level) {
            case 1:
                group = AccConstant.ACC_SET_GROUP.LOW;
                break;
            case 2:
                group = AccConstant.ACC_SET_GROUP.MID;
                break;
            case 3:
                group = AccConstant.ACC_SET_GROUP.HIGH;
                break;
            default:
                return false;
        }
        final int sampleRate = accSampleRate;
        // Example: with an accSecond of 2 at 25 Hz, the window is 50 vectors. Index 10 then covers
        // slots 225 to 275, shifted inward when it runs past either end of the buffer.
        int vectorCount = group.accSecond * accSampleRate;
        int start = index * sampleRate - vectorCount / 2;
        int end = index * sampleRate + vectorCount / 2;
        if (start < 0) {
            start = 0;
            end = vectorCount;
        }
        if (end > mAccData.length - 1) {
            end = mAccData.length - 1;
            start = end - vectorCount;
            if (start < 0) start = 0;
        }
        AccVector aVector = new AccVector(group, accSampleRate);
        // Vectors are fed in order, and the first time AccVector.add reports true ends the scan
        // with true.
        for (int i = start; i < end; i++) {
            AccData temp = mAccData[i];
            if (temp != null) {
                boolean result = aVector.add(temp.x, temp.y, temp.z);
                if (result) {
                    return result;
                }
            }
        }
        return false;
    }

    boolean heartRateReceived = false;

    public void getIndexHr(int index) {
    }

    public void haveAHeartRate() {
        heartRateReceived = true;
    }


    public boolean getAccState(int index) {
        return false;
    }

    //算法类型数组
    static final String[] rWaveTypes = {"", "N", "V", "S", "L", "E", "T", "U"};
    /**
     * Beat results in arrival order, cleared by allocateBuffers on each reload. Every access below
     * locks the list itself.
     */
    LinkedList<EcgAnalysisSimpleResult> ecgAnalysisResults = new LinkedList<EcgAnalysisSimpleResult>();

    public LinkedList<EcgAnalysisSimpleResult> getEcgAnalysisiResultList() {
        return ecgAnalysisResults;
    }

    /**
     * Next slots for incoming acceleration and temperature samples, reset to 0 by allocateBuffers.
     */
    int accDataCount = 0;
    int tempDataCount = 0;

    @Override
    public void addAccData(short x, short y, short z) {
        // Raw axes are converted to float using accBitValue. Samples beyond the buffer are
        // dropped, but they still advance the counter.
        AccData data = new AccData();
        data.x = AccVector.floatAcc(x, accBitValue);
        data.y = AccVector.floatAcc(y, accBitValue);
        data.z = AccVector.floatAcc(z, accBitValue);
        if (accDataCount >= 0 && accDataCount < mAccData.length)
            mAccData[accDataCount] = data;
        accDataCount++;
    }

    @Override
    public void addAccAnalysisResult(int activity, int energy, int fallType, int inclinationType, int movementType) {
    }

    @Override
    public void addTempData(short temp) {
        // Stores each temperature sample in the next slot of mTempData.
        TempData data = new TempData();
        data.temp = temp;
        mTempData[tempDataCount] = data;
        tempDataCount++;
    }

    /**
     * One slot per ECG package. ecgData holds the leads after baseline removal and lead expansion,
     * or null if the package never arrived.
     */
    public static class EcgDataHolder {
        public short[] ecgData = null;
    }

    @Override
    public void addEcgData(short[] data) {
        // Values are centred in place on the caller's array by removing the 2048 baseline.
        // EcgDataHolderToData adds the baseline back.
        for (int i = 0; i < data.length; i++) {
            data[i] = (short) ((data[i]) - 2048);
        }
        EcgConstant.ECG_TYPE ecgtype = getEcgType();
        // Eight-lead packages are expanded to twelve leads and four-lead packages to eight. A
        // package with the wrong lead count is dropped before it is counted.
        if (ecgtype == EcgConstant.ECG_TYPE.ECG_8) {
            if (data.length != 8) return;
            data = EcgConstant.ecg8to12(data);
        }
        if (ecgtype == EcgConstant.ECG_TYPE.ECG_4) {
            if (data.length != 4) return;
            data = EcgConstant.ecg4to8(data);
        }
        // getDataNum goes up once per second of data. For example, at 200 Hz it increments at
        // packages 0, 200, 400 and so on.
        if ((getEcgDataNum) % (int) getmEcgSamplingFrequency() == 0) {

            getDataNum++;
        }
        // Packages beyond the window's capacity are logged and discarded.
        if (getEcgDataNum >= mEcgDataHolder.length) {
            Log.d(this.getClass().getSimpleName(), "addEcgData----mEcgDataHolder.len=" + mEcgDataHolder.length + ",getEcgDataNum=" + getEcgDataNum);
            return;
        }
        mEcgDataHolder[getEcgDataNum].ecgData = data;
        getEcgDataNum++;
    }

    @Override
    public void addEventData(EventData eventData) {

    }

    @Override
    public void addEcgAnalysisResultData(EcgAnalysisResultFileData ecgAnalysisResultData) {
        // Keeps only the R position, heart rate, RR interval and R type of each analysis record,
        // plus the type's label.
        EcgAnalysisSimpleResult result = new EcgAnalysisSimpleResult(ecgAnalysisResultData.rPositionPoint, ecgAnalysisResultData.heartRate, ecgAnalysisResultData.rr, ecgAnalysisResultData.rType);
        result.rTypeStr = getRwaveType(result.rType);
        synchronized (ecgAnalysisResults) {
            ecgAnalysisResults.add(result);
        }
    }

    /**
     * Maps codes 0 to 7 to labels, where 0 gives an empty string. The assert is active only when
     * assertions are enabled; otherwise any other code throws ArrayIndexOutOfBoundsException.
     */
    public static String getRwaveType(int type) {
        assert (type >= 0 && type <= 7);
        return rWaveTypes[type];
    }
}
