/*
 * Wraps one native motion object built from the accelerometer rate, height, weight and age, all
 * fixed at construction, so changing any of them needs a new instance, which is what the helper
 * creates. The handle is 0 after clear; accProcessing then returns false without touching result,
 * and getVersion returns 0.
 */
package com.calnenex.process;

import android.util.Log;

public class SignalProcessorMotion {
    private long pEcgObject;
    private int mAccHZ = 0;
    private int mHeight = 175;
    private int mWeight = 60;
    private int mAge = 60;

    public SignalProcessorMotion(int hz, int height, int weight, int age) {
        mAccHZ = hz;
        mHeight = height;
        mWeight = weight;
        mAge = age;
        initLib();
    }

    private void initLib() {
        clearLib();
        if (pEcgObject == 0) {
            pEcgObject = SignalProcessor.getInstance().createMotionObject(mAccHZ,mHeight,mWeight,mAge);
            Log.i("SP_Motion", "---initLib---pEcgObject:"+ pEcgObject);
        }
    }

    private void clearLib() {
        if (pEcgObject != 0) {
            SignalProcessor.getInstance().deleteMotionObject(pEcgObject);
            pEcgObject = 0;
        }
    }

    public void clear() {
        clearLib();
    }

    /**
     * 获取motion lib版本号
     * @return motion lib版本号
     */
    public int getVersion() {
        int version = 0;
        if (pEcgObject != 0) {
            version = SignalProcessor.getInstance().version(pEcgObject);
        }
        return version;
    }

    /**
     * Feeds one accelerometer sample to the native motion object and fills result.
     * @return false when no native object exists, otherwise the native result
     */
    public boolean accProcessing(int accx, int accy, int accz, double[] result) {
        boolean bRet = false;
        if (pEcgObject != 0) {
            // The native call fills result; the helper passes a six-slot array and reads index 0
            // as its activity value.
            bRet = SignalProcessor.getInstance().accProcessing(pEcgObject, accx, accy, accz, result);
        }
        return bRet;
    }
}
