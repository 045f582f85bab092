/*
 * Measures how often something happens. Callers report event counts through countNum. Once a
 * window of frameMs has elapsed, the accumulated count becomes a per-second rate, which is stored
 * in numPerFrame and handed to the optional callback. A new window opens at the first call after
 * construction or clear, and again at each report.
 */
package com.calnenex.common;

import android.util.Log;

public class Counter {
    private boolean         debug = false;

    String                  tag;
    float                   frameMs = 1000;
    int                     count = 0;
    long                    startTime = 0;
    long                    frameDurationMs = 1 * 1000;
    public float            numPerFrame = 0;
    CounterCallback         callback;

    public Counter(String tag){
        this.tag = tag;
        setFrameMs(1000);
    }

    public void setFrameMs(int ms){
        frameMs = ms;
    }
    public void setFrameSec(int second){
        frameMs = second * 1000;
    }
    public float getFrameSec(){
        return frameMs / 1000;
    }
    public void setDebug(boolean d){
        debug = d;
    }
    public void setCallback(CounterCallback callback){
        this.callback = callback;
    }

    public void countNum(int num){
        count += num;
        long timeNow = System.currentTimeMillis();
        // A zero startTime means no window is open. With a positive frameMs the first call only
        // opens one, and its count is already included.
        if(startTime == 0)
            startTime = timeNow;

        float duration = (timeNow - startTime);
        if (duration >= frameMs) {
            // The rate is per second whatever the window length: 30 events over 1500 ms give 30 /
            // 1.5 = 20.
            float countPerFrame = count / (duration / 1000);
            count = 0;
            startTime = timeNow;

            numPerFrame = countPerFrame;
            if(callback != null)
                callback.countNumPerFrame(numPerFrame);

            logDebug();
        }

    }

    void logDebug(){
        if(debug){
            Log.i(tag, "---countNum--- :"+numPerFrame);
        }
    }
    public void clear(){
        count   = 0;
        startTime = 0;
        numPerFrame = 0;
    }

    @Override
    public String toString() {

        String s1 = "";
        // Rounds to one decimal, so 12.34 becomes 12.3.
        s1 += Math.round(numPerFrame * 10) / 10.0f ;

        String s2 = "("+ (int)getFrameSec() +"s)";

        return s1 + s2;
    }

    public interface CounterCallback{
        public void countNumPerFrame(float numPerFrame);
    }
}
