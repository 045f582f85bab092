/*
 * Adapts SignalProcessorHrv to HrvLibInterface. An RR/NN interval array goes to hrvProcessing,
 * which fills an 18-slot statistics array and a PSD buffer, and the helper copies these into an
 * HrvResult with frequency and power arrays. hrvSummaryInputNN combines that result with
 * heart-rate extremes from HrCalculator. The processor version string is cached in ver, filled by
 * version() or by the first analysis call.
 */
package com.calnenex.hrv.lib;

import com.calnenex.hrv.HrCalculator;
import com.calnenex.hrv.HrvLibInterface;
import com.calnenex.hrv.HrvResult;
import com.calnenex.hrv.HrvSummary;
import com.calnenex.process.SignalProcessorHrv;

public class HrvMhealth365Helper implements HrvLibInterface {
    private String libName = "mhealthHRV";
    private String ver = null;


    private String getHrvVer() {
        SignalProcessorHrv mhhrv;
        String ver;
        mhhrv = new SignalProcessorHrv();
        ver = mhhrv.getVersion() + "";
        mhhrv.clear();
        return ver;
    }

    @Override
    public HrvResult hrvResultInputNN(double[] rr) {
        if (rr == null) return null;
        // Four or fewer intervals give null instead of a result, so callers such as
        // hrvSummaryInputNN must handle null.
        if (rr.length <= 4) return null;

        SignalProcessorHrv mhhrv;
        // The first analysis also records the version, so a later version() call needs no extra
        // processor.
        if (ver == null) {
            mhhrv = new SignalProcessorHrv();
            ver = mhhrv.getVersion() + "";

        } else {
            mhhrv = new SignalProcessorHrv();
        }
        // psdtmp is a fixed 1024-slot buffer the processor writes into. The one-element len array
        // works as an out parameter that receives how many PSD entries were filled.
        double psdtmp[] = new double[1024];
        int len[] = new int[1];
        double retvalue[] = new double[18];
        mhhrv.hrvProcessing(rr, rr.length, retvalue, psdtmp, len);
        mhhrv.clear();
        double psd[] = new double[len[0]];
        double freq[] = new double[len[0]];
        for (int i = 0; i < len[0]; i++) {
            psd[i] = psdtmp[i];
            // Normalized frequency 2i/len; for example, len 512 and i 128 give 0.5.
            freq[i] = 2f * i / len[0];
        }
        HrvResult hrvResult = new HrvResult();
        hrvResult.frequency = freq;
        hrvResult.psd = psd;
        hrvResult.power = psdToPower(psd);

        // Index 4 holds pNN50 and index 5 onward the band powers, so the assignment order does not
        // match the slot order.
        hrvResult.sdnn = retvalue[0];
        hrvResult.rmssd = retvalue[1];
        hrvResult.mean = retvalue[2];
        hrvResult.sdsd = retvalue[3];
        hrvResult.ulf = retvalue[5];
        hrvResult.vlf = retvalue[6];
        hrvResult.lf = retvalue[7];
        hrvResult.hf = retvalue[8];
        hrvResult.pnn50 = retvalue[4];

        hrvResult.sdann = retvalue[9];
        hrvResult.sdannI = retvalue[10];
        hrvResult.TP = retvalue[11];
        hrvResult.nomalLF = retvalue[12];
        hrvResult.nomalHF = retvalue[13];
        hrvResult.LF_HF = retvalue[14];
        hrvResult.msSN = retvalue[15];
        hrvResult.msVN = retvalue[16];
        hrvResult.msHCS = retvalue[17];
        return hrvResult;
    }

    @Override
    public HrvSummary hrvSummaryInputNN(double[] rr) {
        HrvResult hrvResult = hrvResultInputNN(rr);
        // Heart-rate fields are computed from rr even when hrvResult is null, for example with
        // short input.
        HrCalculator hr = new HrCalculator(rr);
        HrvSummary hrvSummary = new HrvSummary();
        hrvSummary.result = hrvResult;

        hrvSummary.avgHeartRate = hr.getHrAverage();
        // Peak values and their times in seconds are truncated to int.
        hrvSummary.maxHeartRate = (int) hr.getHrMax().value;
        hrvSummary.maxHeartRateTime = (int) hr.getHrMax().timeSec;
        hrvSummary.minHeartRate = (int) hr.getHrMin().value;
        hrvSummary.minHeartRateTime = (int) hr.getHrMin().timeSec;

        hrvSummary.totalHeartBeat = hr.getRrNum();
        if (hrvResult != null) {
            hrvSummary.SDANN = hrvResult.sdann;
            hrvSummary.SDNNindex = hrvResult.sdannI;
        }

        return hrvSummary;
    }


    private double[] psdToPower(double[] psd) {
        double power[] = new double[psd.length];
        // Scale factor 2/n·1000; with n 256 each PSD value is multiplied by 7.8125. With n 0 the
        // factor is infinite, but the loop never runs and an empty array results.
        double temp = 2f / psd.length * 1000f;

        for (int i = 0; i < power.length; i++) {
            power[i] = psd[i] * temp;
        }

        return power;
    }

    @Override
    public String version() {
        if (ver == null) {
            ver = getHrvVer();
        }

        return ver;
    }

    @Override
    public String name() {
        return libName;
    }

    /**
     * No state to release, since each processor is cleared inside the call that creates it.
     */
    @Override
    public void clear() {

    }
}
