/*
 * Null-safe front for one EcgDemoData at a time. Each load stops and discards the current
 * simulator, builds a new one, and installs it only after loading succeeds. Start, stop and the
 * getters delegate when something is loaded and otherwise return false, 0 or null.
 */
package com.calnenex.demo.ecg;

import com.valbedor.file.Header;
import com.valbedor.file.exception.UnknowFileException;
import com.valbedor.file.exception.UnsupportedVersionException;

import java.io.IOException;

/**
 * 心电数据模拟器
 */
public class EcgDemo {

    private EcgDemoData mEcgDemoData;

    /**
     * stop() runs first, so an exception from parsing leaves mEcgDemoData null rather than holding
     * the previous recording.
     */
    public void loadDataFromArray(String fileName,byte[] dataArr) throws UnknowFileException, UnsupportedVersionException, IOException {
        stop();
        EcgDemoData demoData = new EcgDemoData();
        demoData.loadDataFromArray(fileName,dataArr);
        mEcgDemoData = demoData;
    }

    public void loadEcgArray(int ecgSample,short[] ecgArray){
        stop();
        EcgDemoData demoData = new EcgDemoData();
        demoData.loadEcgArray(ecgSample,ecgArray);
        mEcgDemoData = demoData;
    }

    public boolean isRunning(){
        if(mEcgDemoData != null){
            return mEcgDemoData.isRunning();
        }
        return false;
    }

    /**
     * Returns false when nothing is loaded or the loaded data holds no ECG packages.
     */
    public synchronized boolean start(EcgDemoListener listener){
        if(mEcgDemoData != null){
            return mEcgDemoData.start(listener);
        }
        return false;
    }

    /**
     * Clearing the reference means any later start() returns false until another load call.
     */
    public synchronized void stop(){
        if(mEcgDemoData != null){
            mEcgDemoData.stop();
            mEcgDemoData = null;
        }
    }

    public String getSn() {
        if(mEcgDemoData != null){
            return mEcgDemoData.getSn();
        }
        return null;
    }

    public int getEcgSample() {
        if(mEcgDemoData != null){
            return mEcgDemoData.getEcgSample();
        }
        return 0;
    }

    public int getAccSample() {
        if(mEcgDemoData != null){
            return mEcgDemoData.getAccSample();
        }
        return 0;
    }

    public boolean hasAcc() {
        if(mEcgDemoData != null){
            return mEcgDemoData.hasAcc();
        }
        return false;
    }
    public int getEcgGain(){
        if(mEcgDemoData != null){
            return mEcgDemoData.getEcgGain();
        }
        return 0;
    }
    public byte getEcgTypeId(){
        if(mEcgDemoData != null){
            return mEcgDemoData.getEcgTypeId();
        }
        return 0;
    }
    public Header getHeader(){
        if(mEcgDemoData != null){
            return mEcgDemoData.getHeader();
        }
        return null;
    }

    public String getDebugMessage(){
        if(mEcgDemoData != null){
            return mEcgDemoData.getDebugMessage();
        }
        return null;
    }

}
