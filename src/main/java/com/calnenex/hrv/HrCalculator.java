/*
 * Keeps the given RR array and computes each statistic on every call.
 */
package com.calnenex.hrv;

/**
 * 由 rr 间期（单位 s）统计心率。
 * 最大、最小心率以 RrData 返回：value 为心率（次/分钟），timeSec 为该心搏距起始点的时间（秒）。
 */
public class HrCalculator {
    private double[] rr;

    public HrCalculator(double[] rrSec) {
        this.rr = rrSec;
    }

    public int getRrNum() {
        return rr.length;
    }

    /**
     * 平均心率 = 60 / 平均 rr
     */
    public int getHrAverage() {
        double sum = 0;
        for (double r : rr) {
            sum += r;
        }
        // For rr 0.8, 1.0 and 0.6 the sum is 2.4, so 60 * 3 / 2.4 = 75; an empty array gives NaN,
        // which Math.round turns into 0.
        return (int) Math.round(60 * rr.length / sum);
    }

    /**
     * 最短 rr 对应最大心率
     */
    public RrData getHrMax() {
        return getHr(true);
    }

    /**
     * 最长 rr 对应最小心率
     */
    public RrData getHrMin() {
        return getHr(false);
    }

    private RrData getHr(boolean max) {
        RrData hr = new RrData();
        double timeSec = 0;
        double found = 0;
        for (int i = 0; i < rr.length; i++) {
            timeSec += rr[i];
            // The first interval seeds the search, and the strict comparison keeps the earliest of
            // equal intervals. timeSec is the sum up to the end of that beat: for rr 0.8, 0.6 and
            // 1.0, the maximum is 100 bpm at 1.4 s.
            if (i == 0 || (max ? rr[i] < found : rr[i] > found)) {
                found = rr[i];
                hr.value = 60 / rr[i];
                hr.timeSec = timeSec;
            }
        }
        return hr;
    }
}
