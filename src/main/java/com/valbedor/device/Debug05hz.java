/*
 * Switches or queries a 0.5 Hz filter on the device the SDK currently holds. Each method acts only
 * when that device is connected. It stops streaming, pauses 200 ms, issues the filter command or
 * read, pauses again and restarts streaming, so the calling thread blocks for 400 to 600 ms.
 */
package com.valbedor.device;

import com.calnenex.sdk.SdkHelper;
import com.valbedor.common.MyDevice;

public class Debug05hz {
    /**
     * Returns true once the sequence has run; setFilterOpen returns nothing, so the result does
     * not show whether the device took the setting.
     */
    public boolean sentCommandOpen05hz(){
        boolean b = false;
        MyDevice myDevice = getMyDevice();
        if(myDevice.isConnected()){
            myDevice.stop();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            myDevice.setFilterOpen(true);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            myDevice.play();
            b = true;
        }
        return b;
    }
    public boolean sentCommandClose05hz(){
        boolean b = false;
        MyDevice myDevice = getMyDevice();
        if(myDevice.isConnected()){
            myDevice.stop();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            myDevice.setFilterOpen(false);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            myDevice.play();
            b = true;
        }
        return b;
    }
    //1开 0关 -1未获取
    public int updateCommandClose05hzState() {
        // Stays -1 when the device is not connected or readFilterState fails; an EcgAudioDevice
        // always returns false there, so for it the result is always -1.
        int state = -1;//1开 0关 -1未获取
        MyDevice myDevice = getMyDevice();
        if (myDevice.isConnected()) {
            myDevice.stop();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            boolean b = myDevice.readFilterState();
            if (b) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Read after a further 200 ms wait, giving 1 for an open filter and 0 for a closed
                // one.
                boolean open0_5Filter = myDevice.getIsOpen0_5Filter();
                state = open0_5Filter ? 1 : 0;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Streaming is restarted even when the read failed.
            myDevice.play();
        }
        return state;
    }

    /**
     * Looked up on every call, so each method acts on whatever device the SDK holds at that
     * moment.
     */
    private MyDevice getMyDevice() {
        return SdkHelper.getSdk().getMyDevice();
    }
}
