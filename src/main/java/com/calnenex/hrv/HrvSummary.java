/*
 * Holds whole-recording statistics: beat count, heart rate averages and extremes with their beat
 * positions, SDNN index, SDANN, the triangular index and a nested HrvResult. equals depends only
 * on the nested result through Objects.equals, so two summaries are equal when both results are
 * null or match under HrvResult's 0.001 comparison. Every count and index is ignored by that
 * comparison.
 */
package com.calnenex.hrv;

public class HrvSummary {
    public HrvResult result;
    public int totalHeartBeat = 0;// 总心跳次数
    public int avgHeartRate = 0;// 心率均值（次/分钟）
    public int maxHeartRate = 0;// 最大心率
    public int minHeartRate = 0;// 最小心率
    public int maxHeartRateTime;// 最大心率rr次数
    public int minHeartRateTime = 0;// 最小心率rr次数

    public double SDNNindex = 0;
    public double SDANN = 0;
    public double HRVTI = 0;//hrv 三角指数
@Override
public boolean equals(Object obj) {
    if (obj == null)
        return false;
    if (obj==this)
        return true;
    if (obj instanceof HrvSummary) {
        HrvSummary o = (HrvSummary) obj;
        return java.util.Objects.equals(o.result, result) ;
    } else {
        return false;
    }
}

}
