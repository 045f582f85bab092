/*
 * Receives the helper's results: beat and atrial-fibrillation arrays, accelerometer results, HRV
 * values, and noise and range states whenever they change.
 */
package com.calnenex.process;

public interface SignalProcessorOutput {
    /**
     * 心律失常计算
     */
    void ecgCallback(long count, int[] heart_Result, int[] afibResult);
    void accCallback(long count, double[] accResult);
    /**
     * hrv计算
     */
    void hrvCallback(long count, double[] input);
    /**
     * 噪声计算
     */
    void noiseCallback(long count, int result);
    /**
     * 导联脱落计算
     */
    void rangeCallback(long count, int result);
}
