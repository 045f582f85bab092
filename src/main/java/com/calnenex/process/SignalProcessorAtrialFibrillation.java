package com.calnenex.process;

import java.util.Arrays;

/**
 * Atrial fibrillation from RR irregularity. Fed every sample; pacer marks the samples at which a
 * beat is reported and wave is that beat's R-wave type (ventricular beats, 2, are left out of the
 * RR window). Over the last 32 RR it judges the normalised RMSSD and the share of RR within 10 %
 * of the median: AF when the first is above 0.1 and the second below one half.
 * <p>
 * Returns 0 regular, 1 too few beats yet, 3 irregular but not AF (mostly regular RR with premature
 * beats), 2 AF going on while the current beat is ventricular, 4..9 AF, higher for a more
 * irregular window.
 */
public class SignalProcessorAtrialFibrillation {
    private static final int WINDOW = 32;
    private static final int MIN_BEATS = 16;

    private final int[] rr = new int[WINDOW];
    private int count;
    private long sample;
    private long lastBeat = -1;
    private int state = 1;

    public SignalProcessorAtrialFibrillation(int hz) {
    }

    public void clear() {
        count = 0;
        sample = 0;
        lastBeat = -1;
        state = 1;
    }

    public int atrialFibrillation(short s, int pacer, int wave) {
        if (pacer > 0) {
            if (lastBeat >= 0 && wave != 2) {
                rr[count % WINDOW] = (int) (sample - lastBeat);
                count++;
            }
            lastBeat = sample;
            state = judge(wave);
        }
        sample++;
        return state;
    }

    private int judge(int wave) {
        int size = Math.min(count, WINDOW);
        if (size < MIN_BEATS) {
            return 1;
        }
        int[] window = Arrays.copyOf(rr, size);
        double mean = 0;
        for (int v : window) {
            mean += v;
        }
        mean /= size;
        // successive differences in time order
        double sumSq = 0;
        for (int i = 1; i < size; i++) {
            int a = rr[(count - size + i - 1) % WINDOW];
            int b = rr[(count - size + i) % WINDOW];
            sumSq += (double) (b - a) * (b - a);
        }
        double nRmssd = Math.sqrt(sumSq / (size - 1)) / mean;
        Arrays.sort(window);
        double median = window[size / 2];
        int near = 0;
        for (int v : window) {
            if (Math.abs(v - median) <= 0.1 * median) {
                near++;
            }
        }
        if (nRmssd <= 0.1) {
            return 0;
        }
        if (near * 2 >= size) {
            return 3;
        }
        if (wave == 2) {
            return 2;
        }
        return 4 + (int) Math.min(5, (nRmssd - 0.1) / 0.05);
    }
}
