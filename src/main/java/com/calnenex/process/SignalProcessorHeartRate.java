package com.calnenex.process;

import java.util.Arrays;

/**
 * Smooths the beat-by-beat heart rate: the median of the last plausible values, which may move
 * only so far from the previous output per beat unless motion explains the change.
 */
public class SignalProcessorHeartRate {
    private final int[] recent = new int[8];
    private int count;
    private int last;

    public void clear() {
        count = 0;
        last = 0;
    }

    /**
     * hr is the beat's rate and mf the noise flag (non-zero: the beat is not trusted). Returns the
     * smoothed rate, 0 until a plausible value has been seen.
     */
    public int newhr(int hr, int mf) {
        return smooth(hr, mf, 10);
    }

    /**
     * Like newhr, but walking (1) and running (3) allow faster changes.
     */
    public int motionhr(int hr, int mf, int activity) {
        return smooth(hr, mf, activity == 1 || activity == 3 ? 25 : 10);
    }

    private int smooth(int hr, int mf, int maxStep) {
        if (mf == 0 && hr >= 30 && hr <= 250) {
            recent[count % recent.length] = hr;
            count++;
        }
        int size = Math.min(count, recent.length);
        if (size == 0) {
            return last;
        }
        int[] sorted = Arrays.copyOf(recent, size);
        Arrays.sort(sorted);
        int median = sorted[size / 2];
        if (last > 0) {
            median = Math.max(last - maxStep, Math.min(last + maxStep, median));
        }
        last = median;
        return last;
    }
}
