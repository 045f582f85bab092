/*
 * Wraps one native HRV object, created through the SignalProcessor singleton only when the
 * singleton reports the HRV library present. A handle of 0 means there is no object: getVersion
 * then returns 0 and hrvProcessing leaves its output arrays untouched. clear deletes the object,
 * and nothing recreates it afterwards.
 */
package com.calnenex.process;

import android.util.Log;

public class SignalProcessorHrv {
    private long pEcgObject;
    private boolean hasLib = false;

    public SignalProcessorHrv() {
        initLib();
    }

    private void initLib() {
        clearLib();
        // clearLib has just run, so the handle is 0 here and the library check always happens.
        if (pEcgObject == 0) {
            hasLib = SignalProcessor.getInstance().hasHrvLib();
            if (hasLib) {
                pEcgObject = SignalProcessor.getInstance().createHRVObject();
                Log.d("SP_Hrv", "---initLib---pEcgObject:" + pEcgObject);
            } else {
                Log.e("SP_Hrv", "---initLib---hasLib:" + hasLib);
            }
        }
    }

    public boolean hasHrvLib() {
        return hasLib;
    }

    private void clearLib() {
        if (pEcgObject != 0) {
            SignalProcessor.getInstance().deleteHRVObject(pEcgObject);
            pEcgObject = 0;
        }
    }

    public void clear() {
        clearLib();
    }



    /**
     * 获取hrv lib版本号
     * @return hrv lib版本号
     */
    public int getVersion() {
        int version = 0;
        if (pEcgObject != 0 && hasLib) {
            version = SignalProcessor.getInstance().hrvversion(pEcgObject);
        }
        return version;
    }

    public void hrvProcessing(double[] input, int in_length, double[] SDNN, double[] RMSSD, int[] out_length) {
        if (pEcgObject != 0 && hasLib) {
            Log.d("SP_Hrv", "---hrvProcessing---in-RRlength:" + in_length);
            // The native call fills the caller's SDNN, RMSSD and out_length arrays.
            SignalProcessor.getInstance().getHRVProcessing(pEcgObject, input, in_length, SDNN, RMSSD, out_length);
            Log.d("SP_Hrv", "---hrvProcessing---out");
        }
    }

}
