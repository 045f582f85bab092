/*
 * Turns microphone PCM into a UART-style bit stream, supplies outgoing bits from the UART side to
 * the audio output, and reports connection state from sync events. Mic samples reach
 * Pcm2UartBitVoltage through the mic listener, but only while reading is set. The pcm2uart thread
 * moves the converted voltages into UartIo about every 5 ms and runs checkConnect on each pass.
 * IOoutput pulls the bits to send through mOutgoingSource. start must come before any data flows;
 * stop halts the audio objects and closes UartIo, and the worker thread ends on its next loop.
 */
package com.valbedor.audio.io;

import com.valbedor.audio.protocol.SocketStateListener;
import com.valbedor.audio.uart.UartInputStream;
import com.valbedor.audio.uart.UartIo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AudioIo {

    private UartIo mUartIo=new UartIo();
    private AudioSet mDevice;
    private Pcm2UartBitVoltage mPcm2UartBitVoltage;
    private IOinput mIOinput;
    private IOoutput mIOoutput;
    private SocketStateListener mSocketStateListener;
    private ConnectListener mConnectListener;
    private Thread pcm2uartThread;
    private boolean reading =false;
    private long lastSynOkTime=0;
    private int countSynOkNum=0;
    private long connectStartTime=0;
    /**
     * Counts only events where connect is true; the count is taken under synBlock because
     * checkConnect reads and resets it from the worker thread.
     */
    UartInputStream.StateListener synStateListener=new UartInputStream.StateListener() {
        @Override
        public void onChanged(boolean connect) {
            synchronized (synBlock) {
                if (connect) {
                    lastSynOkTime = System.currentTimeMillis();
                    countSynOkNum++;
                }
            }
        }
    };
    private Object synBlock=new Object();
    private boolean pcm2uartRunning=false;
    private ShortArrayDataListener mic=new ShortArrayDataListener(){

        @Override
        public void addArray(short[] array, int pos, int len) {
            // Samples that arrive while not started are dropped instead of being converted.
            if(reading){
                mPcm2UartBitVoltage.addPcm(array, pos, len);
            }
        }
    };
    private Runnable mReadData= new Runnable(){
        public void run() {
            while(reading){
                boolean[] res = mPcm2UartBitVoltage.readAll();
                mUartIo.addVoltage2InputStream(res);
                checkConnect();
                try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            }
            // Clearing the flag lets a later start create a new worker thread.
            pcm2uartRunning=false;
        }};

    private long lastCheckConnectTime=0;
    /**
     * The first call after start or stop only records the time and resets the count. After more
     * than 3000 ms, 10 or more sync events mean connected: 12 events give connectOk, while 4 give
     * connectFailse. With too few events and checkPower false, it returns without reporting or
     * resetting, so the window keeps growing until a later check. Listener callbacks run on the
     * worker thread.
     */
    private void checkConnect(){
        if(lastCheckConnectTime==0){
            countSynOkNum=0;
            lastCheckConnectTime=System.currentTimeMillis();
        }else if(System.currentTimeMillis()-lastCheckConnectTime>3000){
            synchronized (synBlock) {
                boolean newStatus = countSynOkNum >= 10;
                if (!newStatus && mIOoutput.checkPower() == false) {
                    return;
                }
                if (newStatus) {
                    if (mConnectListener != null) {
                        mConnectListener.connectOk();
                    }
                } else {
                    if (mConnectListener != null) {
                        mConnectListener.connectFailse();
                    }
                }
                countSynOkNum = 0;
                lastCheckConnectTime = System.currentTimeMillis();
            }
        }
    }

    private OutgoingSource mOutgoingSource=new OutgoingSource(){

        @Override
        public boolean fillBuffer(boolean[] toSend) {
            // Called by IOoutput to fill toSend; the result from UartIo is passed back unchanged.
            return mUartIo.readVoltageFromOutputStream(toSend);
        }};

    /**
     * Stores both polarities in mDevice, applies the output one, and clears the converter before
     * giving it the new input polarity.
     */
    public void setVoltage(boolean outhigh,boolean  inputhigh){
        mDevice.outhigh =outhigh;
        mDevice.inputhigh = inputhigh;
        mIOoutput.setOutputHigh(outhigh);
        mPcm2UartBitVoltage.clear();
        mPcm2UartBitVoltage.setVoltageHigh(inputhigh);
    }
    /**
     * Copies ad's values into the existing mDevice instead of keeping the reference; null is
     * ignored.
     */
    public synchronized void setAudioDevice(AudioSet ad) {
        if(ad==null) {
            return;
        }
        mDevice.set(ad);
        setVoltage(mDevice.outhigh,mDevice.inputhigh);
        mIOoutput.setPower(mDevice.powerOutput);
    }
    public AudioSet getmDevice() {
        return mDevice;
    }

    public void clearInputBuffer(){
        mUartIo.clearInputBuffer();
    }
    public void setConnectListener(ConnectListener connectListener){
        connectStartTime=System.currentTimeMillis();
        this.mConnectListener=connectListener;
    }
    /**
     * The sync listener is attached and mDevice created before setAudioDevice runs, because
     * setAudioDevice reads mDevice and drives both audio objects.
     */
    public AudioIo(){
        mUartIo = new UartIo();
        mUartIo.setSynListener(synStateListener);
        mDevice = AudioSet.getDefault();
        mPcm2UartBitVoltage = new Pcm2UartBitVoltage(mDevice.inputhigh);
        mIOinput = new IOinput();
        mIOoutput = new IOoutput();
        mIOinput.setMicListener(mic);
        mIOoutput.setOutgoingSource(mOutgoingSource);
        setAudioDevice(mDevice);
    }
    public InputStream getInputStream(){
        return mUartIo.getInputStream();
    }
    public OutputStream getOutputStream(){
        return mUartIo.getOutputStream();
    }
    /**
     * Resets the connection window so the worker's first checkConnect starts a fresh one. A new
     * worker thread is created only when pcm2uartRunning shows none is active.
     */
    public synchronized void start(){
        reading =true;
        countSynOkNum=0;
        lastCheckConnectTime=0;
        mPcm2UartBitVoltage.clear();
        mPcm2UartBitVoltage.setVoltageHigh(mDevice.inputhigh);
        mIOinput.startAudioIO();
        mIOoutput.startAudioIO();
        if(!pcm2uartRunning) {
            pcm2uartRunning=true;
            pcm2uartThread = new Thread(mReadData,"YK-AudioIo-pcm2uart");
            pcm2uartThread.start();
        }
    }
    /**
     * Closing mUartIo can fail with IOException; the failure is only printed and stop still
     * completes.
     */
    public synchronized void stop(){
        reading =false;
        lastCheckConnectTime=0;
        countSynOkNum=0;
        mIOinput.stopAudioIO();
        mIOoutput.stopAudioIO();
        mPcm2UartBitVoltage.clear();
        try {
            mUartIo.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both callbacks run on the pcm2uart worker thread, not on the thread that set the listener.
     */
    public interface  ConnectListener{
        void connectOk();
        void connectFailse();
    }
}
