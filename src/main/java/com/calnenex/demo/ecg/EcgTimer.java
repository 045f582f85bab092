/*
 * Converts elapsed wall-clock time into a whole number of samples to read at a given rate,
 * carrying the fractional part forward so none are lost; the first call only records the time and
 * returns 0.
 */
package com.calnenex.demo.ecg;

/**
 * 时间运行器
 *
 *  读取数据的次数
 */
public class EcgTimer {
    long lastTimeMillis=0;
    float fractionalRemainder=0;
    public int readDataNum(int sample){
        long curTimeMillis = System.currentTimeMillis();
        if(lastTimeMillis == 0){
            lastTimeMillis = curTimeMillis;
        }
        // For example, at 500 Hz, 33 ms gives 16.5, so 16 is returned and 0.5 is kept; after
        // another 33 ms the kept halves add up to 1, so 17 is returned.
        float dataNum = (curTimeMillis - lastTimeMillis)*1f/1000 * sample;

        int readNum = (int)dataNum;
        fractionalRemainder += (dataNum - readNum);
        int readNum2 = (int)fractionalRemainder;
        if(readNum2 > 0){
            fractionalRemainder = fractionalRemainder - readNum2;
            readNum += readNum2;
        }
        lastTimeMillis = curTimeMillis;
        return readNum;
    }
}
