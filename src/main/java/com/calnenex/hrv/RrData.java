package com.calnenex.hrv;

/**
 * value is in milliseconds and timeSec in seconds; RrCalculate.rrdata always sets isN to true.
 */
public class RrData {
    /**
     * rr value 毫秒
     */
    public double value = 0;

    /**
     * 相对起始点时间 刻度 秒
     */
    public double timeSec = 0;

    /**
     * rr 属性
     * 是否为正常心跳
     * true: 是
     * false: 否
     */
    public boolean isN = true;
}
