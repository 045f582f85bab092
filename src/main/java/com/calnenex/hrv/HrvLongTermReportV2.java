/*
 * Turns a series of beat intervals into a long-term HRV report. Input becomes timed records, and
 * beats flagged abnormal are filtered out together with the beat after each one. The filtered NN
 * list is sent to the HrvLibInterface for one whole-recording summary and then for either one
 * whole-record result or one result per time segment. Each inputAllRrData call overwrites the
 * stored lists, resultList, totalTimeS and runTimeS. After clear() the interface is gone, so later
 * inputs add no results and leave the summary as it was.
 */
package com.calnenex.hrv;

import android.util.Log;

import java.util.ArrayList;

public class HrvLongTermReportV2 {
    /**
     * Replaced only when the interface returns a non-null summary, so a failed or cleared run
     * keeps the previous value.
     */
    public HrvSummary summary;
    /**
     * Emptied at the start of each calculation and refilled with one entry per segment the
     * interface answered, in time order.
     */
    public ArrayList<HrvResult> resultList = new ArrayList<HrvResult>();
    public String name = null;
    /**
     * In whole-record mode this is the sum of the NN values. In segmented mode it is the last NN
     * time minus the first.
     */
    public double totalTimeS = 0;// 全程总时间
    /**
     * Wall-clock seconds spent producing the results, not recording time.
     */
    public double runTimeS = 0;// 計時器執行時間
    /**
     * The list exactly as passed to inputAllRrData, including abnormal beats.
     */
    private ArrayList<RrData> rrTimelist = null;
    /**
     * Fresh records built from rrTimelist, holding only beats whose predecessor is also normal;
     * null until the first input.
     */
    private ArrayList<RrData> nnTimelist = null;
    /**
     * Set to null by clear(); every later calculation checks it and does nothing.
     */
    private HrvLibInterface mHrvLibInterface;

    public HrvLongTermReportV2(String name, HrvLibInterface mHrvLibInterface) {
        this.mHrvLibInterface = mHrvLibInterface;
        this.name = name;
    }

    public ArrayList<RrData> getRrTimelist()
    {
        return rrTimelist;
    }



    /**
     * Releases the interface only once, because the reference is nulled after its clear() call, so
     * a second call does nothing.
     */
    public void clear(){
        if(null!=mHrvLibInterface){
            mHrvLibInterface.clear();
            mHrvLibInterface=null;
        }
    }

    /**
     * rr 输入要有序，第一个rrTime=第一个rr,第2个rrTime=第2个rr的和累加
     * @param rrList
     */
    public void inputAllRr(ArrayList<Double> rrList) {
        // Each record's time is the running total including its own interval, so [0.8, 0.9, 1.0]
        // gives times 0.8, 1.7 and 2.7. All records are marked normal, so the NN filter drops only
        // the first.
        ArrayList<RrData> rrDatalist = new ArrayList<>();
        double timeS = 0.0;
        for (Double rr : rrList)
        {
            timeS += rr;
            RrData rrData = new RrData();
            rrData.value = rr;
            rrData.timeSec = timeS;
            rrData.isN = true;
            rrDatalist.add(rrData);
        }
        inputAllRrData(rrDatalist);
    }


    public void inputAllRrData(ArrayList<RrData> rrTimelist) {
        // Uses segments of 300 time units, matching the five-minute span when values are in
        // seconds.
        inputAllRrData(rrTimelist, 5 * 60);
    }

    /**
     * @param rrTimelist
     * @param cutSpanS
     *            将每cutSpanS 出具一份数据
     */
    public void inputAllRrData(ArrayList<RrData> rrTimelist, double cutSpanS) {
        // The NN list is built first because both the summary and the segments read it,
        // not the raw list.
        this.rrTimelist = rrTimelist;
        this.nnTimelist = getNNlist(this.rrTimelist);
        Log.i("HrvLongTermReportV2", "---inputAllRrData---rrTimelist.size:" + this.rrTimelist.size() + ",nnTimelist.size:" + this.nnTimelist.size());
        // The summary is requested before any segment, from the whole NN list; an empty list sends
        // a zero-length array.
        calculateSummary(nnTimelist);
        // Zero or any positive span takes the segmented path; only a negative span gives the
        // single whole-record result.
        if (cutSpanS < 0)// cutseg<0 ，不切份處理，為短時間測量則，只有一份全程數據
        {
            calculatAll(nnTimelist);
        } else {
            cutArray(this.nnTimelist, cutSpanS);
        }
    }

    public ArrayList<RrData> getNNlist() {
        return nnTimelist;
    }

    /**
     * 复制rr值列表，空列表返回null
     */
    public ArrayList<Double> copyRrDataList(ArrayList<RrData> rrlist)
    {
        ArrayList<Double> nnlist = new ArrayList<Double>();
        int size = rrlist.size();
        // An empty input gives null rather than an empty list, so callers must check for null.
        if (size <= 0)
        {
            return null;
        }
        for (int j = 0; j < size; j++) {
            nnlist.add(rrlist.get(j).value);
        }
        return nnlist;
    }

    /**
     * 去除rr中，isN=false 及其后一个rr
     *
     * @param rrlist
     * @return
     */
    private ArrayList<RrData> getNNlist(ArrayList<RrData> rrlist) {
        // Beat j is kept only if beats j and j-1 are both normal, so the first beat is always
        // dropped. Flags N,N,X,N,N keep indices 1 and 4 only. Empty or one-element input gives an
        // empty list.
        ArrayList<RrData> nnlist = new ArrayList<RrData>();
        int size = rrlist.size();
        for (int j = 1; j < size; j++) {
            RrData rrdatanow = rrlist.get(j);
            RrData rrdatalast = rrlist.get(j - 1);
            if (rrdatalast.isN && rrdatanow.isN)// 不含有dropData
            {
                RrData rrdata = new RrData();
                rrdata.timeSec = rrdatanow.timeSec;
                rrdata.value = rrdatanow.value;
                rrdata.isN = true;
                nnlist.add(rrdata);
            }
        }
        return nnlist;
    }

    /**
     * 计算全天 rr输入简单参数
     *
     * @param rrTimelist
     */
    private void calculateSummary(ArrayList<RrData> rrTimelist) {
        // With an empty list this copies from 0 to -1, giving a zero-length array instead of an
        // exception.
        double[] RRtime = copyArray(rrTimelist, 0, rrTimelist.size() - 1);
        if (mHrvLibInterface != null) {
            Log.i("HrvLongTermReportV2", "---calculateSummary---RRtime.len:"+RRtime.length);
            HrvSummary result = mHrvLibInterface.hrvSummaryInputNN(RRtime);
            if (result != null) {
                this.summary = result;
            }
        }
    }

    /**
     * 计算全天 rr输入
     *
     * @param rrTimelist
     */
    private void calculatAll(ArrayList<RrData> rrTimelist) {
        // Resets the outputs so a repeated call does not append to an earlier run.
        resultList.clear();// 如果重复计算清空
        totalTimeS = 0;
        runTimeS = 0;
        long startTimeMs = System.currentTimeMillis();
        int size = rrTimelist.size();
        // Adds up interval values, not timestamps, so the reported duration is the NN time
        // actually covered.
        for (int i = 0; i < size; i++) {
            RrData rrdata = rrTimelist.get(i);
            double time = rrdata.value;
            totalTimeS += time;
        }
        // On an empty list endIndex is -1, and a zero-length array is still passed to inputRr.
        int endIndex = size - 1;
        double[] rrlist = copyArray(rrTimelist, 0, endIndex);
        // Times are relative: the single result runs from 0 to the summed duration, not from the
        // first beat's timeSec.
        HrvResult result = inputRr(rrlist, 0, totalTimeS);
        if (result != null) {
            result.endIndex = endIndex;
            result.startIndex = 0;
            resultList.add(result);
        }
        runTimeS = (System.currentTimeMillis() - startTimeMs) / 1000f;
    }

    /**
     * 将数组进行分段,起始时间为nn[0]的时间
     *
     * @param rrTimelist
     * @param cutSpanS
     */
    private void cutArray(ArrayList<RrData> rrTimelist, double cutSpanS) {
        resultList.clear();// 如果重复计算清空
        totalTimeS = 0;
        runTimeS = 0;
        // An empty NN list gives no segments.
        if (rrTimelist.isEmpty()) {
            return;
        }
        // Segment timing is measured from the first NN beat's time, not from zero.
        double startTimeSec = rrTimelist.get(0).timeSec;
        double endTimeSec = rrTimelist.get(rrTimelist.size() - 1).timeSec;
        totalTimeS = endTimeSec - startTimeSec;
        long startTimeMs = System.currentTimeMillis();
        int startIndex = 0;
        int endIndex = 0;
        int size = rrTimelist.size();
        double lastT =  startTimeSec;// 按整分来做
        // The cast applies to the sum, then integer division floors it to a whole minute. A first
        // beat at 75.4 with span 300 gives 375.4, then 375, then 6, so the boundary is 360. This
        // makes the first segment shorter than the span.
        long minE = (long) (lastT + cutSpanS) / 60 * 60;
        int j2 = 0;
        // Truncated to whole seconds, so a first beat at 75.4 gives a first segment reported as
        // starting at 75.
        long startTimeSecT = (long) lastT;// 起始时间秒取整,这里可以看作初始时间为第一个rr时间
        for (int i = 0; i < size; i++) {
            RrData cur = rrTimelist.get(i);
            // A segment closes only when a later beat passes its boundary, so beats after the last
            // boundary crossed give no result. The boundary moves until it passes the current beat,
            // so a long gap starts a new segment at the beat after it.
            if (cur.timeSec > minE) {
                // The segment spans startIndex through i-1 inclusive; beat i, the first past the
                // boundary, is excluded.
                endIndex = i - 1;
                double[] rrlist = copyArray(rrTimelist, startIndex, endIndex);
                j2++;
                Log.i("HrvReport", "---cutArray--- countArray:" + j2);
                // The stamped times are the segment boundaries, not the first and last beat times
                // inside it.
                HrvResult result = inputRr(rrlist, startTimeSecT, minE);
                if (result != null) {
                    result.endIndex = endIndex;
                    result.startIndex = startIndex;
                    resultList.add(result);
                }
                // The beat that crossed the boundary opens the next segment.
                startIndex = i;

                // Each step casts to long, so a fractional span loses its fraction every time.
                // From 300 with span 300, a beat at 950 moves the boundary through 600 and 900 to
                // 1200, so the next segment starts at 900.
                do {
                    startTimeSecT = minE;
                    minE = (long) (minE + cutSpanS);
                } while (cur.timeSec > minE);
            }
        }
        runTimeS = (System.currentTimeMillis() - startTimeMs) / 1000f;
    }


    /**
     * Returns null when the interface is cleared or answers null. Otherwise it stamps the beat
     * count from the array length, the given times and the interface call duration in seconds. The
     * start and end indices are left for the caller to set.
     */
    public HrvResult inputRr(double[] rrlist, double startTimeSec, double endTimeSec) {
        if (mHrvLibInterface != null) {
            long startTimeMs = System.currentTimeMillis();
            HrvResult result = mHrvLibInterface.hrvResultInputNN(rrlist);
            if (result == null)
            {
                return null;
            }
            long endTimeMs = System.currentTimeMillis();
            long cutTime = endTimeMs - startTimeMs;
            result.rrNum = rrlist.length;
            result.startTimeSec = startTimeSec;
            result.endTimeSec = endTimeSec;
            result.runTimeSec = (float) cutTime / 1000f;
            return result;
        }
        return null;
    }

    /**
     * @param from 从0开始
     * @param to   从0开始
     * @return
     */
    private double[] copyArray(ArrayList<RrData> rrTimelist, int from, int to) {
        // Bounds are inclusive and only values are copied; from 0 to -1 yields an empty array.
        double[] temp = new double[to - from + 1];
        for (int i = 0; i < temp.length; i++) {
            temp[i] = rrTimelist.get(from + i).value;
        }
        return temp;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (obj instanceof HrvLongTermReportV2) {
            HrvLongTermReportV2 o = (HrvLongTermReportV2) obj;
            // Only the summary and the result list count; name, timing fields and the stored lists
            // are ignored.
            return (o.summary == null ? summary == null : o.summary.equals(summary)) && equalsIntArray(o.resultList, resultList);
        } else {
            return false;
        }
    }

    /**
     * Null on either side returns false, so two reports whose lists were both set to null are
     * unequal.
     */
    private boolean equalsIntArray(ArrayList<HrvResult> resultList1, ArrayList<HrvResult> resultList2) {
        if (resultList1 == null || resultList2 == null)
            return false;
        if (resultList1.size() != resultList2.size()) {
            return false;

        }
        int size = resultList1.size();
        for (int i = 0; i < size; i++) {
            HrvResult data1 = resultList1.get(i);
            HrvResult data2 = resultList2.get(i);
            // Each pair is compared in order with HrvResult.equals, which tolerates differences
            // under 0.001.
            if (!data2.equals(data1)) {
                return false;
            }
        }
        return true;
    }
}
