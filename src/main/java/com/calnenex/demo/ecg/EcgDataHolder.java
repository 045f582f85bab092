/*
 * Loads ECG and optional acceleration samples into two in-memory lists and hands them out one
 * package at a time. The samples come either from a recording parsed through Reader and
 * MedFileReader or from a plain short array. Every load first resets all state with clear(). For
 * files, readData() takes the rates, type id, device id and start time from the header through
 * readEcgTypeInfo(), then streams each ECG and acceleration package into the lists through
 * FileListener callbacks. readAEcgPackage() and readAccPackage() each keep their own cursor and
 * wrap to the start at the end, so a consumer can keep pulling indefinitely.
 */
package com.calnenex.demo.ecg;

import android.util.Log;

import com.valbedor.file.FileListener;
import com.valbedor.file.Header;
import com.valbedor.file.MedFileReader;
import com.valbedor.file.Reader;
import com.valbedor.file.TypeInfo;
import com.valbedor.file.exception.UnknowFileException;
import com.valbedor.file.exception.UnsupportedVersionException;
import com.valbedor.file.packages.EcgAnalysisResultFileData;
import com.valbedor.file.packages.EventData;

import java.io.IOException;
import java.util.ArrayList;

public class EcgDataHolder {

    private Reader medReader;
    private String fileName;

    private Header mHeader;
    private boolean hasAcc = false;
    private long startTime = 0;
    /**
     * Samples per second, derived from the header's sample code by ecgSampleCheck() or given
     * directly to loadEcgArray(); it is 0 until something is loaded.
     */
    private int ecgSample = 0;
    private int accSample = 0;
    private byte ecgType = 0;
    private int maxV = 3;
    private int maxBit = 4096;
    private int ecgGain = 200;// 心电增益默认为200
    /**
     * Recording length in seconds: medReader.getSize() for files, or whole seconds of samples for
     * arrays.
     */
    private int seconds = 0;
    private long byteSize = 0;
    private String deviceId;

    /**
     * Reloading the name already held does nothing and keeps the current buffers and cursors. Any
     * other name discards all state before opening, and fileName is set only after open()
     * succeeds, so after a failed open the same name can be retried.
     */
    public void loadData(String fileName) throws UnknowFileException, UnsupportedVersionException, IOException{
        if(this.fileName != null){
            if(this.fileName.equals(fileName)){
                return;
            }
        }
        clear();
        medReader = new Reader();
        medReader.open(fileName);
        this.fileName = fileName;
        readData();
    }

    /**
     * Works like loadData() but parses a recording held in memory; the name serves only for the
     * same-name check.
     */
    public void loadDataFromArray(String fileName,byte[] dataArr) throws UnknowFileException, UnsupportedVersionException, IOException{
        if(this.fileName != null){
            if(this.fileName.equals(fileName)){
                return;
            }
        }
        clear();
        medReader = new Reader();
        medReader.open(dataArr);
        this.fileName = fileName;
        readData();
    }

    /**
     * Each sample becomes its own one-element package, so 1000 samples at 250 Hz give 1000
     * packages and seconds 4. Integer division drops a partial final second. No acceleration is
     * produced, so hasAcc stays false.
     */
    public void loadEcgArray(int ecgSample,short[] ecgArray){
        clear();
        this.ecgSample = ecgSample;
        seconds = ecgArray.length/ecgSample;
        for(int i = 0 ; i < ecgArray.length ; i++){
            writeAEcgPackage(new short[]{ecgArray[i]});
        }
    }

    /**
     * The header fields are read before readAll(), so the rates are set before any package
     * arrives. readAll() then pushes each decoded package into the buffers in file order, and
     * temperature, analysis results and events are ignored.
     */
    private void readData() throws UnknowFileException, UnsupportedVersionException, IOException{

        mHeader = medReader.getmHeader();
        // 读取文件的类型
        readEcgTypeInfo(mHeader);
        // 得到文件字节大小
        byteSize = medReader.getFileLength();

        // 得到文件的秒数
        seconds = medReader.getSize();
        MedFileReader.readAll(medReader, new FileListener() {

            @Override
            public void addTempData(short arg0) {
            }

            @Override
            public void addEcgData(short[] arg0) {
                writeAEcgPackage(arg0);
            }

            @Override
            public void addAccData(short axisX, short axisY, short axisZ) {
                // Each acceleration package is stored as a three-element X, Y, Z array, which
                // EcgDemoData indexes directly.
                writeAccPackage(new short[]{axisX,axisY,axisZ});
            }

            @Override
            public void addEcgAnalysisResultData(EcgAnalysisResultFileData arg0) {
            }

            @Override
            public void addAccAnalysisResult(int arg0, int arg1, int arg2,int arg3, int arg4) {

            }

            @Override
            public void addEventData(EventData arg0) {
            }
        });
    }

    // 读取文件的数据类型
    public void readEcgTypeInfo(Header mHeader) {
        // When several ids qualify, the last ECG id and the last id 22 in the array win, and
        // accArrayindex points at that acceleration entry for the log line.
        byte[] arrayType = mHeader.dataTypeArrayIds;
        // -1 marks "not found" and is passed to getTypeInfo unchanged.
        byte getEcgSampleType = -1;
        byte getAccSampleType = -1;
        int accArrayindex = 0;

        // 读取心电类型
        for (int i = 0; i < arrayType.length; i++) {
            if (IsEcgType(arrayType[i])) {
                getEcgSampleType = arrayType[i];
            }

            // 22 is the acceleration data type id
            if (arrayType[i] == 22) {
                getAccSampleType = arrayType[i];
                accArrayindex = i;
            }
        }

        // ecg
        TypeInfo mTypeInfo = mHeader.getTypeInfo(getEcgSampleType);
        ecgType = getEcgSampleType;
        // The rate is chosen by the header's sample code, not by the type id; for example, code 4
        // gives 500 Hz, and an unlisted code gives 0.
        ecgSample = EcgDataHolder.ecgSampleCheck(mTypeInfo.sample);
        // acc
        TypeInfo accTypeInfo = mHeader.getTypeInfo(getAccSampleType);
        // hasAcc and accSample change only when the header describes acceleration; otherwise they
        // keep the values that clear() set.
        if (accTypeInfo != null) {
            hasAcc = true;

            Log.i("EcgDataHolder", "---readEcgTypeInfo--- getAccSampleType:" + mHeader.dataTypeArraySample[accArrayindex]
                    + ",accInfo.sample:" + accTypeInfo.sample);

            accSample = EcgDataHolder.accSampleCheck(accTypeInfo.sample);

            Log.i("EcgDataHolder", "---readEcgTypeInfo--- accSample:" + accSample);
        }
        deviceId = new String(mHeader.deviceId);
        startTime = mHeader.recordTime;
    }

    public long getDataStartTime() {
        return startTime;
    }

    public int getEcgSample() {
        return ecgSample;
    }

    public int getAccSample() {
        return accSample;
    }

    public boolean hasAcc() {
        return hasAcc;
    }

    public int getGain() {

        return ecgGain;
    }

    public String getSn() {
        return deviceId;
    }
    public byte getEcgTypeId(){
        return ecgType;
    }
    public Header getHeader(){
        return mHeader;
    }
    public int getSeconds() {
        return seconds;
    }

    private void writeAEcgPackage(short[] ecgPkg) {

        ecgbuffer.add(ecgPkg);
    }
    /**
     * ECG packages in arrival order. size() counts only this list, and EcgDemoData will not start
     * while it is empty.
     */
    private ArrayList<short[]> ecgbuffer = new ArrayList<>();
    /**
     * Index of the next ECG package to hand out; clear() resets it.
     */
    int ecgReadIndex = 0;

    /**
     * Returns null only when nothing is buffered; otherwise the cursor wraps, so with three
     * packages successive calls return entries 0, 1, 2, 0, 1 and so on. The stored array itself is
     * returned.
     */
    public short[] readAEcgPackage(){
        if(ecgbuffer.isEmpty()){
            return null;
        }
        int len = ecgbuffer.size();
        if(ecgReadIndex >= len){
            ecgReadIndex = 0;
        }

        return ecgbuffer.get(ecgReadIndex++);
    }

    private void writeAccPackage(short[] accPkg) {
        accbuffer.add(accPkg);
    }
    private ArrayList<short[]> accbuffer = new ArrayList<>();
    int accReadIndex = 0;

    /**
     * Uses the same wrap-around cursor as readAEcgPackage(), but over the acceleration list; it
     * returns null when the recording had no acceleration.
     */
    public short[] readAccPackage() {
        if(accbuffer.isEmpty()){
            return null;
        }
        int len = accbuffer.size();
        if(accReadIndex >= len){
            accReadIndex = 0;
        }

        return accbuffer.get(accReadIndex++);

    }
    /**
     * Called at the start of every load, so no buffer, cursor or header-derived value from the
     * previous recording survives.
     */
    public void clear() {
        ecgbuffer.clear();
        ecgReadIndex = 0;
        accbuffer.clear();
        accReadIndex = 0;
        medReader = null;
        fileName = null;
        mHeader = null;

        startTime = 0;
        ecgSample = 0;
        accSample = 0;
        maxV = 4096;
        ecgGain = 200;// 心电增益默认为200
        seconds = 0;
        byteSize = 0;
        deviceId = null;
        ecgType = 0;
        hasAcc = false;
    }

    /**
     * Counts ECG packages only; for array loads this equals the number of samples.
     */
    public long size()
    {
        return ecgbuffer.size();
    }

    /**
     * Only ids 0, 1 and 2 count as ECG data types.
     */
    public static boolean IsEcgType(byte n) {
        switch (n) {
            case 0: {
                return true;
            }
            case 1: {
                return true;
            }
            case 2: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Maps the header's acceleration sample code to samples per second: 1 to 5, 2 to 25, 3 to 50,
     * and anything else to 0, which makes EcgTimer request no acceleration packages.
     */
    public static int accSampleCheck(byte accType) {
        int accSample = 0;
        switch (accType) {
            case 1: {
                accSample = 5;
                break;
            }
            case 2: {
                accSample = 25;
                break;
            }
            case 3: {
                accSample = 50;
                break;
            }
            default: {
                accSample = 0;
                break;
            }
        }
        return accSample;
    }

    /**
     * Maps ECG sample codes 0 to 5 onto 100, 128, 200, 256, 500 or 512 samples per second; other
     * codes return 0.
     */
    public static int ecgSampleCheck(byte ecgType) {
        int ecgSample = 0;
        switch (ecgType) {
            case 0: {
                ecgSample = 100;
                break;
            }
            case 1: {
                ecgSample = 128;
                break;
            }
            case 2: {
                ecgSample = 200;
                break;
            }
            case 3: {
                ecgSample = 256;
                break;
            }
            case 4: {
                ecgSample = 500;
                break;
            }
            case 5: {
                ecgSample = 512;
                break;
            }
        }
        return ecgSample;
    }
}
