/*
 * Counter variant that still measures a rate once per second but reports the moving average of the
 * last N one-second rates. N is the window length given in seconds. Setting the window rebuilds
 * the averaging buffer, which discards earlier history.
 */
package com.calnenex.common;

import android.util.Log;

public class CounterByMovingAverage  extends Counter{
    MovingAverage1              average;
    // no initializer: the super constructor already sets this through setFrameSec
    int                         frameSeconds;

    public CounterByMovingAverage(String tag) {
        super(tag);
    }

    @Override
    public void setFrameMs(int ms){
        // The value is converted to whole seconds, at least one: 2600 ms gives 3 and 400 ms gives
        // 1.
        float second =  ms / 1000.0f;
        if(second < 1)
            second = 1;
        setFrameSec(Math.round(second));
    }
    @Override
    public void setFrameSec(int second){
        // Each measurement window stays one second long, and the requested length becomes the
        // number of averaged samples.
        frameMs = 1000;
        initMovingAverage1(second);
    }
    private void initMovingAverage1(int second){
        average = new MovingAverage1(second);
        frameSeconds = second;
        Log.i("CounterByMovingAverage", tag+"---initMovingAverage1---second:"+second);
    }

    @Override
    public void countNum(int num){
        count += num;
        long timeNow = System.currentTimeMillis();
        if(startTime == 0)
            startTime = timeNow;

        float duration = (timeNow - startTime);
        if (duration >= frameMs) {
            float countPerFrame = count / (duration / 1000);
            count = 0;
            startTime = timeNow;

            // The smoothed value comes back as an int, so numPerFrame holds whole numbers here and
            // toString always shows .0.
            numPerFrame = average.addValue(countPerFrame);
            average.print();
            Log.i("CounterByMovingAverage", tag+"---countNum---countPerFrame:"+countPerFrame + ",numPerFrame=" + numPerFrame);
            if(callback != null)
                callback.countNumPerFrame(numPerFrame);

            logDebug();
        }

    }

    @Override
    public String toString() {

        String s1 = "";
        s1 += (int)(numPerFrame * 10) / 10.0f ;

        String s2 = "(last "+ frameSeconds +"s)";

        return s1 + s2;
    }

}
