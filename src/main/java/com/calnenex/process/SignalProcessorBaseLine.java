package com.calnenex.process;

import java.util.Arrays;

/**
 * Baseline wander removal for one lead of 12-bit samples around 2048: the baseline is a 200 ms
 * median followed by a 600 ms median, both centred, so the output lags the input by half of each
 * window (0.4 s).
 */
public class SignalProcessorBaseLine {
    private final int half1, half2;
    private final int[] input;
    private final int[] window1, sorted1;
    private final int[] window2, sorted2;
    private long count;

    public SignalProcessorBaseLine(int hz) {
        if (hz <= 0) {
            hz = 200;
        }
        half1 = Math.round(0.1f * hz);
        half2 = Math.round(0.3f * hz);
        input = new int[half1 + half2 + 1];
        window1 = new int[2 * half1 + 1];
        sorted1 = new int[window1.length];
        window2 = new int[2 * half2 + 1];
        sorted2 = new int[window2.length];
    }

    public void clear() {
        count = 0;
    }

    /**
     * Takes one sample and returns the sample from the delay ago (out[1] samples) with its baseline
     * (out[0]) taken off and 2048 added back, kept within 1..4095. Returns 0 until the windows are
     * full.
     */
    public int deletBastline(int value, int[] out) {
        long n = count++;
        input[(int) (n % input.length)] = value;
        int median1 = push(window1, sorted1, n, value);
        if (n < window1.length - 1) {
            return 0;
        }
        // median1 belongs to sample n - half1
        long m = n - window1.length + 1;
        int median2 = push(window2, sorted2, m, median1);
        if (m < window2.length - 1) {
            return 0;
        }
        int delay = half1 + half2;
        int baseline = median2;
        if (out != null && out.length >= 2) {
            out[0] = baseline;
            out[1] = delay;
        }
        int v = input[(int) ((n - delay) % input.length)] - baseline + 2048;
        return Math.max(1, Math.min(4095, v));
    }

    /**
     * Replaces the oldest value of the window (the i-th pushed) and returns the median of those
     * pushed so far.
     */
    private static int push(int[] window, int[] sorted, long i, int value) {
        int size = (int) Math.min(i + 1, window.length);
        int slot = (int) (i % window.length);
        if (i >= window.length) {
            int old = window[slot];
            int at = Arrays.binarySearch(sorted, 0, size, old);
            System.arraycopy(sorted, at + 1, sorted, at, size - at - 1);
            size--;
        } else {
            size--;
        }
        window[slot] = value;
        int at = Arrays.binarySearch(sorted, 0, size, value);
        if (at < 0) {
            at = -at - 1;
        }
        System.arraycopy(sorted, at, sorted, at + 1, size - at);
        sorted[at] = value;
        return sorted[(size + 1) / 2];
    }
}
