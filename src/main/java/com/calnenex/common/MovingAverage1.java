/*
 * Averages float samples over a ring of LEN slots and returns the mean as an int. The first sample
 * after construction or clear is written into every slot, so the average starts at that sample
 * instead of being pulled toward the zeros of an empty buffer. Each later sample overwrites the
 * oldest slot. print logs the buffer, the result, the truncated total and the next slot index.
 */
package com.calnenex.common;

import android.util.Log;

public class MovingAverage1 {
    float[]     values;
    public int   LEN = 4;
    int         sum = 0;
    int         average = 0;
    int         index = 0;
    boolean     initial = true;

    public MovingAverage1() {
        clear();
    }
    public MovingAverage1(int length){
        this.LEN = length;
        clear();
    }

    public void fillAllValue(float value){
        clear();

        for(int i = 0; i < LEN; i++){
            addValue(value);
        }
    }
    public void clear(){
        values          = new float[LEN];
        sum             = 0;
        average         = 0;
        index           = 0;
        initial         = true;
    }

    public int addValue(float value) {
        if(!initial)
            return addOneValue(value);

        // With LEN 3 and a first value of 10.6, all three slots hold 10.6 and the total 31.8
        // truncates to 31. The average is then 31 / 3 = 10, and index wraps back to 0.
        for(int i = 0; i < LEN; i++)
            addOneValue(value);

        initial = false;
        return average;
    }

    private int addOneValue(float value){
        // sum is an int taken from the buffer total each step, so fractional values don't make it
        // drift: adding 2.5 twice to an empty sum gives 5.
        values[index]   = value;
        sum             = bufferTotal();
        average         = sum / LEN;

        index ++;
        if(index >= LEN)
            index = 0;

        return average;
    }

    private int bufferTotal(){
        float total = 0;
        for(int i = 0; i < LEN; i++)
            total += values[i];
        return (int) total;
    }

    public void print(){
        StringBuilder sb = new StringBuilder().append("{")
                .append("MovingAverage1:");

        sb.append("[").append("buf1:");
        for(int i = 0; i < LEN; i++){
            sb.append(values[i] + ",");
        }
        sb.append("]");

        sb.append("[").append("RESULT:").append(""+ average).append("]");
        sb.append("[").append("result1:").append(""+ sum).append("]");
        sb.append("[").append("counter:").append(""+ index).append("]");

        sb.append("}");

        Log.i("MovingAverage1", sb.toString());
    }

}
