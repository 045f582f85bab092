/*
 * Plays back an EcgDataHolder in real time. start() hands a Runnable to MyThread, and on each run
 * two EcgTimer instances turn the elapsed wall-clock time into how many ECG and acceleration
 * packages to pull from the holder and pass to the listener. The requested counts also go to two
 * Counter objects, whose text getDebugMessage() joins.
 */
package com.calnenex.demo.ecg;

import com.calnenex.common.Counter;
import com.valbedor.file.Header;
import com.valbedor.file.exception.UnknowFileException;
import com.valbedor.file.exception.UnsupportedVersionException;

import java.io.IOException;

public class EcgDemoData {

    private EcgDataHolder mEcgDataHolder;
    private MyThread mMyThread;
    private EcgDemoListener mEcgDemoListener;
    /**
     * Each stream has its own timer, so each carries its own fractional remainder at its own rate.
     */
    private EcgTimer mEcgTimer = new EcgTimer();
    private EcgTimer mAccTimer = new EcgTimer();

    Counter accCounter = new Counter("accCounter");
    Counter ecgCounter = new Counter("ecgCounter");

    /**
     * A fresh holder is built each time, so the holder's same-name shortcut never applies here;
     * the field is replaced only if loading succeeds.
     */
    public void loadDataFromArray(String fileName,byte[] dataArr) throws UnknowFileException, UnsupportedVersionException, IOException {
        EcgDataHolder dataHolder = new EcgDataHolder();
        dataHolder.loadDataFromArray(fileName,dataArr);
        mEcgDataHolder = dataHolder;
    }

    public void loadEcgArray(int ecgSample,short[] ecgArray){
        EcgDataHolder dataHolder = new EcgDataHolder();
        dataHolder.loadEcgArray(ecgSample, ecgArray);
        mEcgDataHolder = dataHolder;
    }

    public boolean isRunning() {
        if (mMyThread != null) {
            return mMyThread.isRunning();
        }
        return false;
    }

    /**
     * Any earlier playback thread is cancelled and both timers are recreated, so the first run
     * delivers nothing and later counts measure from this start rather than from a previous
     * session.
     */
    public synchronized boolean start(EcgDemoListener listener) {
        if (mEcgDataHolder != null && mEcgDataHolder.size() > 0) {
            this.mEcgDemoListener = listener;
            if (mMyThread != null) {
                mMyThread.cancel();
                mMyThread = null;
            }
            mEcgTimer = new EcgTimer();
            mAccTimer = new EcgTimer();
            mMyThread = new MyThread();
            mMyThread.start(new Runnable() {

                @Override
                public void run() {
                    // Fields are copied into locals so that a concurrent stop(), which nulls the
                    // listener, cannot take effect between the null check and the call.
                    EcgDataHolder dataHolder = mEcgDataHolder;
                    if (dataHolder == null) {
                        return;
                    }

                    // ecg
                    int readECGNum = mEcgTimer.readDataNum(dataHolder.getEcgSample());
                    for (int i = 0; i < readECGNum; i++) {
                        short[] data = dataHolder.readAEcgPackage();
                        EcgDemoListener demoListener = mEcgDemoListener;
                        if(demoListener != null && data != null){
                            demoListener.addEcgData(data);
                        }
                    }
                    ecgCounter.countNum(readECGNum);
                    // acc
                    int readAccNum = mAccTimer.readDataNum(dataHolder.getAccSample());
                    for (int i = 0; i < readAccNum; i++) {
                        short[] data = dataHolder.readAccPackage();
                        EcgDemoListener demoListener = mEcgDemoListener;
                        if(demoListener != null && data != null){
                            demoListener.addAccData(data[0], data[1], data[2]);
                        }
                    }
                    accCounter.countNum(readAccNum);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Each loop iteration rereads the listener, so nulling it stops delivery even from a run
     * already in progress.
     */
    public synchronized void stop() {
        if (mMyThread != null) {
            mMyThread.cancel();
            mMyThread = null;
        }
        mEcgDemoListener = null;
    }

    /**
     * These getters rely on a completed load; EcgDemo only keeps instances whose load succeeded.
     */
    public String getSn() {
        return mEcgDataHolder.getSn();
    }

    public int getEcgSample() {
        return mEcgDataHolder.getEcgSample();
    }

    public int getAccSample() {
        return mEcgDataHolder.getAccSample();
    }

    public boolean hasAcc() {
        return mEcgDataHolder.hasAcc();
    }
    public int getEcgGain(){
        return mEcgDataHolder.getGain();
    }
    public byte getEcgTypeId(){
        return mEcgDataHolder.getEcgTypeId();
    }
    public Header getHeader(){
        return mEcgDataHolder.getHeader();
    }

    public String getDebugMessage(){
        return ecgCounter.toString()+","+accCounter.toString();
    }
}
