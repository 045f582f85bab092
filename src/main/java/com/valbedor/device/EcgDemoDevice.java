/*
 * Simulates an ECG device by playing back recorded data held by EcgDemo. initDemoByBytes loads a
 * byte array and then posts the same handler messages a real device sends on connect: 1002, 1001
 * with arg1 2, 1004 with a collector built from the recording's header, and 1003 with arg1 1 and
 * the serial. play starts EcgDemo with a listener that shifts each sample and forwards it to
 * dataInput, and close stops playback and posts the disconnect pair. Each handler message is
 * preceded by a 100 ms sleep on the calling thread, so these calls block.
 */
package com.valbedor.device;

import android.os.Handler;
import android.util.Log;

import com.calnenex.demo.ecg.EcgDemo;
import com.calnenex.demo.ecg.EcgDemoListener;
import com.valbedor.common.Collector;
import com.valbedor.common.CollectorFactory;
import com.valbedor.common.MyDevice;
import com.valbedor.common.buffer.DataListener;
import com.valbedor.file.exception.UnknowFileException;
import com.valbedor.file.exception.UnsupportedVersionException;

import java.io.IOException;

public class EcgDemoDevice extends MyDevice {
    private EcgDemo mEcgDemo = new EcgDemo();
    /**
     * Set when the demo is plugged in; getConnectTimeMs measures from it, and before any load it
     * is 0, so that method returns the raw current time.
     */
    private long startTime = 0;

    public EcgDemoDevice() {
        deviceType = CONNECT_TYPE_ECG_DEMO;
    }

    /**
     * A load failure throws before any handler message is posted.
     */
    public void initDemoByBytes(String receiptName, byte[] allBys) throws UnknowFileException,
            UnsupportedVersionException, IOException {
        mEcgDemo.loadDataFromArray(receiptName, allBys);
        devicePlugIn();
    }

    /**
     * The handler is read into a local once, so all messages of one sequence go to the same target
     * even if it is replaced meanwhile.
     */
    private void devicePlugIn() {
        startTime = System.currentTimeMillis();
        Handler handler = this.handler;
        Log.i(this.getClass().getSimpleName(), "---devicePlugIn---  handler != null :" + (handler != null));
        if (handler != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handler.obtainMessage(1002, 1, 0)
                    .sendToTarget();
        }
        if (handler != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handler.obtainMessage(1001, 2, 0).sendToTarget();
        }
        changeCollector();
    }

    /**
     * 1004 carries the collector and 1003 carries the serial; getSn adds another 100 ms sleep
     * before 1003 is sent.
     */
    private void changeCollector() {
        Collector demoCollector = CollectorFactory.makeCollector(mEcgDemo.getHeader());
        Handler handler = this.handler;
        if (handler != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handler.obtainMessage(1004, demoCollector).sendToTarget();
        }

        if (handler != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            String SN = getSn();
            handler.obtainMessage(1003, 1, 0, SN).sendToTarget();
        }
    }

    /**
     * Posts 1002 with arg1 2 and then 1001 with arg1 3, the code the Bluetooth device sends when a
     * connection attempt ends in failure.
     */
    private void devicePlugOut() {
        Handler handler = this.handler;
        if (handler != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handler.obtainMessage(1002, 2, 0)
                    .sendToTarget();
        }

        if (handler != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handler.obtainMessage(1001, 3, 0).sendToTarget();
        }
    }

    private boolean playDemo(EcgDemoListener ecgDemoListener) {
        return mEcgDemo.start(ecgDemoListener);
    }

    private void stopDemo() {
        mEcgDemo.stop();
    }

    @Override
    public boolean play() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Returns whatever EcgDemo.start reports, after a fixed 100 ms delay.
        return playDemo(new EcgDemoListener() {
            @Override
            public void addEcgData(short[] ecgData) {
                if (ecgData != null) {
                    // A new array is filled so the demo's buffer is not changed; each sample drops
                    // by 2048, e.g. 2148 becomes 100 and 2048 becomes 0.
                    short[] tempEcgData = new short[ecgData.length];
                    for (int j = 0; j < ecgData.length; j++) {
                        tempEcgData[j] = (short) (ecgData[j] - 2048);
                    }
                    DataListener.DeviceDataInput input = dataInput;
                    if (input != null) {
                        input.addEcgData(tempEcgData);
                    }

                }
            }

            @Override
            public void addAccData(short x, short y, short z) {
                DataListener.DeviceDataInput input = dataInput;
                if (input != null) {
                    input.addAccelerate(x, y, z);
                }

            }
        });
    }

    @Override
    public boolean stop() {
        stopDemo();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;

    }

    @Override
    public String getSn() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return mEcgDemo.getSn();
    }

    @Override
    public void close() {
        mEcgDemo.stop();
        devicePlugOut();
    }

    /**
     * Here "connected" means demo playback is running.
     */
    @Override
    public boolean isConnected() {
        return mEcgDemo.isRunning();
    }

    @Override
    public void setSocketMsg(int what, int arg1, int arg2, int arg3, int arg4) {

    }

    @Override
    public void setInitMsg(int what, int arg1, int arg2) {
    }

    @Override
    public void setFoundDeviceMsg(int what, int arg1, int arg2) {
    }

    /**
     * Always reports 0, the code the Bluetooth device uses when a serial is already present.
     */
    @Override
    public int writeNewSn(String sn1) {
        return 0;
    }

    @Override
    public String askSn() {
        return mEcgDemo.getSn();
    }

    @Override
    public void clearSn() {
    }

    @Override
    public String getDeviceProtocolVerion() {
        return "1.0";
    }

    @Override
    public boolean getIsOpen0_5Filter() {
        return false;
    }

    @Override
    public boolean readFilterState() {
        return false;
    }

    @Override
    public void setFilterOpen(boolean flag) {
    }

    @Override
    public void setDebug(int type, boolean open) {
    }

    @Override
    public float getDebugMessageEcg(int length) {
        return 0;
    }

    @Override
    public String getDebugMessage() {
        return mEcgDemo.getDebugMessage();
    }

    @Override
    public long getConnectTimeMs() {
        return System.currentTimeMillis() - startTime;
    }
}
