/*
 * Static statistics over RR intervals, with no shared state. The public seconds-based methods use
 * rrdata to turn intervals into RrData records that hold milliseconds and cumulative end time.
 * rrdiff turns those records into successive differences, and the calculate methods and
 * StandardDiviation reduce them to one number. The calculate overloads expect records or values
 * already in milliseconds. rrDataFilter is a separate cleaning step that swaps out-of-range
 * intervals for neighbour values. Standard deviations and variances divide by the count, not the
 * count minus one, and an empty input gives NaN from 0.0 / 0.
 */
package com.calnenex.hrv;

import java.util.ArrayList;

public class RrCalculate {

    /**
     * 从起始点开始 累计算时间差
     *
     * @param rrTimes rr时间差 单位s
     */
    public static ArrayList<RrData> rrdata(ArrayList<Double> rrTimes) {
        // timeSum is advanced before each record is made, so timeSec is the time at which that
        // interval ends. Example: {0.8, 0.9} s gives values of 800 and 900 ms at times 0.8 and 1.7
        // s.
        ArrayList<RrData> aryRrdata = new ArrayList<RrData>();

        double timeSum = 0;
        RrData rrData = null;
        for (double rrRq : rrTimes) {
            timeSum += rrRq;

            rrData = new RrData();
            rrData.value = rrRq * 1000;
            rrData.timeSec = timeSum;
            rrData.isN = true;

            aryRrdata.add(rrData);
        }

        return aryRrdata;
    }

    /**
     * Converts the list to an array, filters it with the array overload and copies the result into
     * a new list; the input list is not modified.
     */
    public static ArrayList<Double> rrDataFilter(ArrayList<Double> rrList) {
        double[] rrdata = new double[rrList.size()];
        for (int i = 0; i < rrdata.length; i++) {
            rrdata[i] = rrList.get(i);
        }
        rrdata = rrDataFilter(rrdata);
        ArrayList<Double> list = new ArrayList<>();
        for (int i = 0; i < rrdata.length; i++) {
            list.add(rrdata[i]);
        }
        return list;
    }

    // 超出 (0, 3) 秒的 rr 值用相邻值替换
    public static double[] rrDataFilter(double[] rrTimes) {
        // Works on a copy so the caller's array keeps its original values.
        double[] rrData = new double[rrTimes.length];
        for (int i = 0; i < rrData.length; i++) {
            rrData[i] = rrTimes[i];
        }
        int rrTimesLength = rrData.length;

        for (int i = 0; i < rrTimesLength; i++) {
            // Bounds are exclusive, so 0 and 3 are both replaced. The scan runs left to right, so
            // the average uses the already repaired left neighbour and the raw right one. Example:
            // {0.8, 0, 4, 0.9} gets 2.4 at index 1, then (2.4 + 0.9) / 2 = 1.65 at index 2.
            if ((rrData[i] <= 0) || (rrData[i] >= 3)) {
                if (i == 0) {
                    rrData[i] = rrData[i + 1];
                } else if (i == rrTimesLength - 1) {
                    rrData[i] = rrData[i - 1];
                } else {
                    rrData[i] = (rrData[i - 1] + rrData[i + 1]) / 2;
                }
            }
        }
        return rrData;
    }

    /**
     * 从起始点开始 累计算时间差
     *
     * @param rrTimes rr时间差 单位s
     */
    public static ArrayList<RrData> rrdata(double[] rrTimes) {
        ArrayList<RrData> aryRrdata = new ArrayList<RrData>();

        double timeSum = 0;
        RrData rrData = null;
        for (double rrRq : rrTimes) {
            timeSum += rrRq;

            rrData = new RrData();
            rrData.value = rrRq * 1000;
            rrData.timeSec = timeSum;
            rrData.isN = true;

            aryRrdata.add(rrData);
        }

        return aryRrdata;
    }

    public static ArrayList<RrData> rrdiff(ArrayList<RrData> rrData) {

        ArrayList<RrData> aryRrdata = new ArrayList<RrData>();
        RrData rrdata = null;
        RrData readata1 = null;
        RrData readata2 = null;
        // Each difference is earlier minus later and is stamped with the later record's time. n
        // records give n - 1 differences, and fewer than two give an empty list. Example: 800 at
        // 0.8 s and 900 at 1.7 s give -100 at 1.7 s.
        for (int i = 0, c = rrData.size(); i < c - 1; i++) {
            readata1 = rrData.get(i);
            readata2 = rrData.get(i + 1);
            rrdata = new RrData();
            rrdata.value = readata1.value - readata2.value;
            rrdata.timeSec = readata2.timeSec;
            aryRrdata.add(rrdata);
        }

        return aryRrdata;
    }


    /**
     * NN50
     *
     * @param rrList 单位s
     */
    public static int NN50(double[] rrList) {
        // Counts successive differences whose magnitude exceeds 50 ms; a difference of exactly 50
        // is not counted.
        ArrayList<RrData> rrListRs = rrdiff(rrdata(rrList));
        return calculateNN50(rrListRs);
    }

    /**
     * RMSSD
     *
     * @param rrList 单位s
     */
    public static double RMSSD(double[] rrList) {
        ArrayList<RrData> rrList2 = rrdiff(rrdata(rrList));
        return calculateRMSSD(rrList2);
    }

    /**
     * SDNN
     *
     * @param rrList 单位s
     */
    public static double SDNN(double[] rrList) {
        // Population standard deviation of the intervals after converting them to milliseconds.
        return StandardDiviation(RrCalculate.getRrMsValueArray(rrList));
    }

    /**
     * SDANN
     *
     * @param rrList 单位s
     */
    public static double SDANN(double[] rrList) {
        // Standard deviation of the mean NN interval (ms) of each 5-minute segment.
        ArrayList<Double> segMeans = new ArrayList<>();
        // A segment closes at the first interval whose end time reaches segEnd, and that interval
        // belongs to the closing segment. Example: intervals ending at 299.5 s and 300.4 s both
        // fall in the first segment.
        double segSum = 0;
        int segCount = 0;
        double segEnd = 300;
        for (RrData d : rrdata(rrList)) {
            segSum += d.value;
            segCount++;
            if (d.timeSec >= segEnd) {
                segMeans.add(segSum / segCount);
                segSum = 0;
                segCount = 0;
                // One long interval can pass several boundaries; moving segEnd past all of them
                // keeps the next segment from closing with a count of zero.
                while (d.timeSec >= segEnd) {
                    segEnd += 300;
                }
            }
        }
        // The trailing partial segment still adds a mean, so a recording shorter than 300 s yields
        // one mean and a deviation of 0.
        if (segCount > 0) {
            segMeans.add(segSum / segCount);
        }
        double[] means = new double[segMeans.size()];
        for (int i = 0; i < means.length; i++) {
            means[i] = segMeans.get(i);
        }
        return StandardDiviation(means);
    }

    /**
     * SDSD
     *
     * @param rrList 单位s
     */
    public static double SDSD(double[] rrList) {
        // Standard deviation of the successive differences in milliseconds, using rrdiff's
        // earlier-minus-later sign.
        return RrCalculate.StandardDiviation(RrCalculate.getRrValueArray(rrdiff(rrdata(rrList))));
    }

    /**
     * MEAN
     *
     * @param rrList 单位s
     */
    public static double MEAN(double[] rrList) {
        return average(RrCalculate.getRrMsValueArray(rrList));
    }


    /**
     * SDANN
     *
     * @param rrList 单位ms
     */
    public static double calculateSDANN(ArrayList<Double> rrList) {
        // Converts milliseconds back to seconds because SDANN splits segments on cumulative time
        // in seconds.
        double[] rrSec = new double[rrList.size()];
        for (int i = 0; i < rrSec.length; i++) {
            rrSec[i] = rrList.get(i) / 1000;
        }
        return SDANN(rrSec);
    }

    /**
     * RMSSD
     *
     * @param rrList 单位ms
     */
    public static double calculateRMSSD(ArrayList<RrData> rrList) {
        // Root of the mean squared difference. Example: differences of -100 and 50 give (10000 +
        // 2500) / 2 = 6250, whose root is about 79.06; an empty list gives NaN.
        int rrListLength = rrList.size();
        double rmssd = 0;
        for (int i = 0; i < rrListLength; i++) {
            rmssd += rrList.get(i).value * rrList.get(i).value;
        }
        rmssd = rmssd / rrListLength;
        rmssd = Math.sqrt(rmssd);
        return rmssd;
    }

    /**
     * NN50
     *
     * @param rrList 单位ms
     */
    public static int calculateNN50(ArrayList<RrData> rrList) {
        int NN50 = 0;
        for (RrData rrTemp : rrList) {
            if (Math.abs(rrTemp.value) > 50) {
                NN50++;
            }
        }
        return NN50;
    }

    /**
     * SDNN
     *
     * @param rrList 单位ms
     */
    public static double calculateSDNN(ArrayList<RrData> rrList) {
        // Same computation as calculateSDSD; the result is SDNN only when the records hold
        // intervals rather than differences.
        return StandardDiviation(getRrValueArray(rrList));
    }

    /**
     * SDSD
     *
     * @param rrList 单位ms
     */
    public static double calculateSDSD(ArrayList<RrData> rrList) {
        return StandardDiviation(getRrValueArray(rrList));
    }

    /**
     * MEAN
     *
     * @param rrList 单位ms
     */
    public static double calculateMEAN(ArrayList<Double> rrList) {
        // No unit conversion is done, so the result is in whatever unit the list holds.
        return average(rrList);
    }

    //均值
    private static double average(double[] rrTimes)  //求数组平均值
    {
        int lengthRtime = rrTimes.length;
        double rrMean = 0;
        for (int i = 0; i < lengthRtime; i++) {
            rrMean += rrTimes[i];
        }
        return rrMean / lengthRtime;
    }

    private static double average(ArrayList<Double> rrTimes)  //求数组平均值
    {
        int lengthRtime = rrTimes.size();
        double rrMean = 0;
        for (int i = 0; i < lengthRtime; i++) {
            rrMean += rrTimes.get(i);
        }
        return rrMean / lengthRtime;
    }


    //方差
    public static double Variance(double[] rrTime) {
        // Population variance: the squared deviations from the mean are divided by n.
        double variance = 0.0;
        int lengthRtime = rrTime.length;
        double rrMean = 0.0;
        for (int i = 0; i < lengthRtime; i++) {
            rrMean += rrTime[i];
        }
        rrMean = rrMean / lengthRtime;
        for (int i = 0; i < lengthRtime; i++) {
            variance += (rrTime[i] - rrMean) * (rrTime[i] - rrMean);
        }
        variance /= lengthRtime;
        return variance;
    }

    //标准差
    public static double StandardDiviation(double[] rrTime) {

        // Example: {800, 900} has a mean of 850 and a variance of 2500, so the result is 50.
        int lengthRtime = rrTime.length;
        double rrMean = 0.0;
        for (int i = 0; i < lengthRtime; i++) {
            rrMean += rrTime[i];
        }
        rrMean = rrMean / lengthRtime;
        double variance = 0.0;
        for (int i = 0; i < lengthRtime; i++) {
            variance += (rrTime[i] - rrMean) * (rrTime[i] - rrMean);
        }
        variance = variance / lengthRtime;
        variance = Math.sqrt(variance);
        return variance;
    }


    /**
     * 取出 rr 数据的 value 数组
     *
     * @param hrvRrdata rr 数据
     */
    public static double[] getRrValueArray(ArrayList<RrData> hrvRrdata) {
        double[] rr_value = new double[hrvRrdata.size()];
        for (int i = 0; i < rr_value.length; i++) {
            rr_value[i] = hrvRrdata.get(i).value;
        }
        return rr_value;
    }

    /**
     * rr单位改为ms
     *
     * @param rrdata 单位s
     */
    public static double[] getRrMsValueArray(double[] rrdata) {
        // Seconds to milliseconds, returned in a new array so the input is untouched.
        double[] rr_value = new double[rrdata.length];
        for (int i = 0; i < rr_value.length; i++) {
            rr_value[i] = (rrdata[i] * 1000);
        }
        return rr_value;
    }
}
