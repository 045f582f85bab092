/*
 * Keeps a two-stage integer moving average. A ring of the last MOD inputs has a running sum, and a
 * second ring holds that sum divided by MOD at each step; the mean of the second ring is returned.
 * Both rings share one index, and every division truncates.
 */
package com.calnenex.common;

public class MovingAverage {
    int[]   values;
    int[]   averages;
    public int MOD = 4;

    int     sum = 0;
    int     averageSum = 0;
    int     average = 0;
    int     index = 0;

    public MovingAverage() {
        clear();
    }
    public MovingAverage(int length){
        this.MOD = length;
        clear();
    }

    public void fillAllValue(int value){
        clear();

        // MOD * MOD adds are enough to refill both rings, so with MOD 4 and value 8 the result is
        // exactly 8.
        final int max = MOD * MOD;
        for(int i = 0; i < max; i++){
            addValue(value);
        }
    }
    public void clear(){
        values          = new int[MOD];
        averages        = new int[MOD];
        sum             = 0;
        averageSum      = 0;
        average         = 0;
        index           = 0;
    }
    public int addValue(int value){
        sum             = sum - values[index];
        values[index]   = value;
        sum             = sum + values[index];

        averageSum      = averageSum - averages[index];
        averages[index] = sum / MOD;
        averageSum      = averageSum +averages[index];

        average         = averageSum / MOD;

        index ++;
        if(index >= MOD)
            index = 0;

        return average;
    }


}
