package com.calnenex.process;

/**
 * Computed ECG for the tests: Gaussian P, Q, R, S and T waves per beat, first R peak at 0.5 s,
 * values in bits without the 2048 offset (R about 1.2 mV at 3.66 µV per bit).
 */
public final class SyntheticEcg {
    private SyntheticEcg() {
    }

    public static long rIndex(int hz, double bpm, int beat) {
        return Math.round((0.5 + beat * 60.0 / bpm) * hz);
    }

    public static short[] ecg(int hz, double bpm, int samples) {
        short[] out = new short[samples];
        for (int i = 0; i < samples; i++) {
            double v = 0;
            for (int k = 0; rIndex(hz, bpm, k) < i + hz; k++) {
                double t = (i - rIndex(hz, bpm, k)) / (double) hz;
                v += 40 * g(t + 0.16, 0.025) - 40 * g(t + 0.03, 0.01) + 330 * g(t, 0.012)
                        - 80 * g(t - 0.03, 0.012) + 90 * g(t - 0.28, 0.05);
            }
            out[i] = (short) Math.round(v);
        }
        return out;
    }

    private static double g(double t, double sigma) {
        return Math.exp(-t * t / (2 * sigma * sigma));
    }
}
