/*
 * Singleton registry that maps long handles to processors. An HRV handle stores only a marker,
 * while a motion handle holds a Motion state machine fed one accelerometer sample at a time.
 * Handles come from a counter starting at 1 and are looked up in a concurrent map. A deleted or
 * unknown handle makes the version queries return 0 and accProcessing return false, and
 * getHRVProcessing then leaves its outputs untouched. getHRVProcessing builds time-domain
 * statistics, five-minute segment statistics and frequency-band powers; the bands come from a
 * resampled, windowed tachogram passed through the private radix-2 FFT.
 */
package com.calnenex.process;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holder of the HRV and motion processors, addressed by handles (0 is no object). Both are
 * written in Java, so the libraries are always present.
 */
public class SignalProcessor {
    /**
     * Reported by hrvversion and version for a live handle of the matching kind.
     */
    private static final int HRV_VERSION = 100;
    private static final int MOTION_VERSION = 100;
    private static final SignalProcessor INSTANCE = new SignalProcessor();

    /**
     * Starts at 1, so 0 is never issued; getAndIncrement keeps handles distinct across threads.
     */
    private final AtomicLong nextHandle = new AtomicLong(1);
    /**
     * Values are Boolean.TRUE for HRV handles and Motion for motion handles; the HRV methods check
     * only that the key is present, so a motion handle passes them too.
     */
    private final Map<Long, Object> objects = new ConcurrentHashMap<>();

    public static SignalProcessor getInstance() {
        return INSTANCE;
    }

    public boolean hasEcgLib() {
        return true;
    }

    public boolean hasHrvLib() {
        return true;
    }

    public long createHRVObject() {
        long handle = nextHandle.getAndIncrement();
        // An HRV handle carries no state; Boolean.TRUE only marks it as live.
        objects.put(handle, Boolean.TRUE);
        return handle;
    }

    public void deleteHRVObject(long handle) {
        objects.remove(handle);
    }

    public int hrvversion(long handle) {
        return objects.containsKey(handle) ? HRV_VERSION : 0;
    }

    public long createMotionObject(int hz, int height, int weight, int age) {
        long handle = nextHandle.getAndIncrement();
        // Each call makes a separate Motion, so gravity estimate, step counts and history start
        // fresh.
        objects.put(handle, new Motion(hz));
        return handle;
    }

    public void deleteMotionObject(long handle) {
        objects.remove(handle);
    }

    public int version(long handle) {
        // instanceof is false for null and for Boolean, so both a missing handle and an HRV handle
        // give 0.
        return objects.get(handle) instanceof Motion ? MOTION_VERSION : 0;
    }

    /**
     * One accelerometer sample (counts, 256 per g). result gets the motion state of the last full
     * second: [0] state (1 walk, 2 stand/sit, 3 run, 4 lie, 5 fall, 0 before the first second),
     * [1] intensity in mg, [2] steps per minute, [3] steps in that second, [4] steps in all, [5]
     * tilt of the y axis from vertical in degrees. Returns true when a second has just completed.
     */
    public boolean accProcessing(long handle, int x, int y, int z, double[] result) {
        // A missing or HRV handle returns false and leaves result untouched.
        Object o = objects.get(handle);
        if (!(o instanceof Motion)) {
            return false;
        }
        return ((Motion) o).add(x, y, z, result);
    }

    /**
     * HRV of rr (seconds, n intervals). out gets: [0] SDNN, [1] RMSSD, [2] mean NN, [3] SDSD (ms),
     * [4] pNN50 (%), [5] ULF, [6] VLF, [7] LF, [8] HF (ms²), [9] SDANN, [10] SDNN index (ms, over
     * 5 min segments), [11] total power, [12] LF and [13] HF as shares of LF+HF, [14] LF/HF, [15]
     * and [16] those shares in %, [17] coherence (peak power around the strongest 0.04-0.26 Hz
     * frequency against the rest, at most 10). psd gets the power spectral density (ms²/Hz) of the
     * tachogram resampled at 4 Hz, outLen[0] its length; bin i is at 2 * i / outLen[0] Hz.
     */
    public void getHRVProcessing(long handle, double[] rr, int n, double[] out, double[] psd, int[] outLen) {
        // Fewer than two intervals leave out, psd and outLen as they were, since the statistics
        // below divide by n - 1.
        if (!objects.containsKey(handle) || n < 2) {
            return;
        }
        double[] nn = new double[n];
        double mean = 0;
        for (int i = 0; i < n; i++) {
            // Seconds to ms; every time-domain result is in ms.
            nn[i] = rr[i] * 1000;
            mean += nn[i];
        }
        mean /= n;
        double var = 0, diffSum = 0, diffSq = 0;
        int nn50 = 0;
        for (int i = 0; i < n; i++) {
            var += (nn[i] - mean) * (nn[i] - mean);
            if (i > 0) {
                double d = nn[i] - nn[i - 1];
                diffSum += d;
                diffSq += d * d;
                // Strictly above 50 ms, so a difference of exactly 50 ms does not count toward
                // pNN50.
                if (Math.abs(d) > 50) {
                    nn50++;
                }
            }
        }
        double diffMean = diffSum / (n - 1);
        // For 800, 850 and 800 ms: mean 816.7 and SDNN 28.9; the differences +50 and -50 give
        // RMSSD 50, SDSD 50 and pNN50 0, since neither exceeds 50.
        out[0] = Math.sqrt(var / (n - 1));
        out[1] = Math.sqrt(diffSq / (n - 1));
        out[2] = mean;
        // Variance of successive differences as mean square minus squared mean, floored at 0 so
        // rounding cannot make the root of a negative.
        out[3] = Math.sqrt(Math.max(0, diffSq / (n - 1) - diffMean * diffMean));
        out[4] = 100.0 * nn50 / (n - 1);

        // 5 min segments for SDANN and the SDNN index
        ArrayList<double[]> segments = new ArrayList<>();
        double t = 0, segSum = 0, segSq = 0;
        int segCount = 0;
        for (int i = 0; i < n; i++) {
            // A segment closes at the first interval that starts at or after the next multiple of
            // 300000 ms of accumulated time, and only if it already holds two or more intervals;
            // otherwise it keeps growing.
            if (t >= 300000 * (segments.size() + 1) && segCount > 1) {
                // Mean and sample standard deviation of the segment, taken from its sum and sum of
                // squares.
                segments.add(new double[]{segSum / segCount, Math.sqrt((segSq - segSum * segSum / segCount) / (segCount - 1))});
                segSum = segSq = 0;
                segCount = 0;
            }
            segSum += nn[i];
            segSq += nn[i] * nn[i];
            segCount++;
            t += nn[i];
        }
        // The final partial segment counts only when it holds two or more intervals.
        if (segCount > 1) {
            segments.add(new double[]{segSum / segCount, Math.sqrt((segSq - segSum * segSum / segCount) / (segCount - 1))});
        }
        double segMean = 0, sdIndex = 0;
        for (double[] s : segments) {
            segMean += s[0];
            sdIndex += s[1];
        }
        segMean /= segments.size();
        double sdann = 0;
        for (double[] s : segments) {
            sdann += (s[0] - segMean) * (s[0] - segMean);
        }
        // SDANN needs two segments; a recording shorter than five minutes forms one, so SDANN is 0
        // and the SDNN index equals that segment's standard deviation.
        out[9] = segments.size() > 1 ? Math.sqrt(sdann / (segments.size() - 1)) : 0;
        out[10] = sdIndex / segments.size();

        // tachogram resampled at 4 Hz by linear interpolation, Hann window, periodogram
        double fs = 4;
        double[] times = new double[n];
        double acc = 0;
        for (int i = 0; i < n; i++) {
            // Cumulative beat times in seconds; times[i] is the end of interval i.
            acc += nn[i] / 1000;
            times[i] = acc;
        }
        // Samples at 4 Hz spanning first to last beat time; a 300 s span gives 1201.
        int samples = (int) ((times[n - 1] - times[0]) * fs) + 1;
        // The FFT size is capped at twice psd's length, rounded down to a power of two, because
        // only the lower half of the bins is returned.
        int maxSize = Math.max(2, 2 * psd.length);
        int size = 256;
        // Doubles from 256 until the samples fit: 1201 samples with a 1024-long psd give 2048.
        while (size < samples && size < maxSize) {
            size *= 2;
        }
        size = Math.min(size, Integer.highestOneBit(maxSize));
        // When the span needs more samples than the size, only the most recent ones are kept,
        // because start is counted back from the last beat.
        samples = Math.min(samples, size);
        double[] re = new double[size];
        double[] im = new double[size];
        double start = times[n - 1] - (samples - 1) / fs;
        int k = 0;
        double sum = 0, wSq = 0;
        for (int i = 0; i < samples; i++) {
            double ti = start + i / fs;
            // k only moves forward as ti rises and stops at n - 2, so k + 1 stays a valid index.
            while (k < n - 2 && times[k + 1] < ti) {
                k++;
            }
            double f = (ti - times[k]) / (times[k + 1] - times[k]);
            // f is clamped to 0..1, so points outside the beat times take the end values instead
            // of being extrapolated.
            re[i] = nn[k] + Math.max(0, Math.min(1, f)) * (nn[k + 1] - nn[k]);
            sum += re[i];
        }
        for (int i = 0; i < samples; i++) {
            double w = samples > 1 ? 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (samples - 1)) : 1;
            // Subtracting the mean before the Hann window keeps the DC level out of the lowest
            // bins; the rest of re, up to size, stays zero as padding.
            re[i] = (re[i] - sum / samples) * w;
            wSq += w * w;
        }
        fft(re, im);
        int len = Math.min(size / 2, psd.length);
        double df = fs / size;
        double ulf = 0, vlf = 0, lf = 0, hf = 0;
        for (int i = 0; i < len; i++) {
            // One-sided periodogram scaled by the window energy, so a bin times df is power in ms²
            // and a band sum gives that band's power.
            psd[i] = 2 * (re[i] * re[i] + im[i] * im[i]) / (fs * wSq);
            // Bin i lies at i * 4 / size Hz; with size 2048 that step is about 0.00195 Hz, so bins
            // 0 and 1 are ULF and bin 2 (0.0039 Hz) is already VLF.
            double f = i * df, p = psd[i] * df;
            // Upper band edges are inclusive; bins above 0.4 Hz belong to no band but still appear
            // in psd.
            if (f <= 0.003) {
                ulf += p;
            } else if (f <= 0.04) {
                vlf += p;
            } else if (f <= 0.15) {
                lf += p;
            } else if (f <= 0.4) {
                hf += p;
            }
        }
        outLen[0] = len;
        out[5] = ulf;
        out[6] = vlf;
        out[7] = lf;
        out[8] = hf;
        out[11] = ulf + vlf + lf + hf;
        out[12] = lf + hf > 0 ? lf / (lf + hf) : 0;
        out[13] = lf + hf > 0 ? hf / (lf + hf) : 0;
        out[14] = hf > 0 ? lf / hf : 0;
        out[15] = out[12] * 100;
        out[16] = out[13] * 100;
        int peak = -1;
        for (int i = 0; i < len; i++) {
            double f = i * df;
            // Strict > keeps the lowest-frequency bin among equal maxima.
            if (f >= 0.04 && f <= 0.26 && (peak < 0 || psd[i] > psd[peak])) {
                peak = i;
            }
        }
        double peakPower = 0, rest = 0;
        for (int i = 0; i < len; i++) {
            double f = i * df;
            // Coherence looks only at 0.0033 to 0.4 Hz; within that range, bins within 0.015 Hz of
            // the peak count as peak power and the others as the rest.
            if (f < 0.0033 || f > 0.4) {
                continue;
            }
            if (peak >= 0 && Math.abs(f - peak * df) <= 0.015) {
                peakPower += psd[i] * df;
            } else {
                rest += psd[i] * df;
            }
        }
        // The ratio is capped at 10, and a zero rest gives 0.
        out[17] = rest > 0 ? Math.min(10, peakPower / rest) : 0;
    }

    /**
     * In-place iterative radix-2 transform; re.length must be a power of two, which the size
     * chosen above always is.
     */
    private static void fft(double[] re, double[] im) {
        int size = re.length;
        // Bit-reversal permutation: j tracks the bit-reversed value of i, incremented from the top
        // bit down, and swapping only when i < j moves each pair once.
        for (int i = 1, j = 0; i < size; i++) {
            int bit = size >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double tr = re[i];
                re[i] = re[j];
                re[j] = tr;
                double ti = im[i];
                im[i] = im[j];
                im[j] = ti;
            }
        }
        // Butterfly stages of length 2, 4, up to size, with each twiddle factor e^(-2πij/len)
        // computed directly for its j.
        for (int len = 2; len <= size; len <<= 1) {
            double angle = -2 * Math.PI / len;
            for (int i = 0; i < size; i += len) {
                for (int j = 0; j < len / 2; j++) {
                    double wr = Math.cos(angle * j), wi = Math.sin(angle * j);
                    int a = i + j, b = i + j + len / 2;
                    double xr = re[b] * wr - im[b] * wi;
                    double xi = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - xr;
                    im[b] = im[a] - xi;
                    re[a] += xr;
                    im[a] += xi;
                }
            }
        }
    }

    /**
     * Motion state from the accelerometer: gravity by a 0.5 s low-pass, steps as rises of the
     * magnitude above 1.15 g at least 0.25 s apart, judged once per second.
     */
    private static class Motion {
        private final int hz;
        /**
         * Steps of each of the last ten completed seconds, indexed by the second count modulo 10;
         * the pace comes from their sum.
         */
        private final int[] stepHistory = new int[10];
        private double gx, gy, gz;
        private boolean gravitySet, aboveStep;
        /**
         * lastStep starts 1000 samples back, so at rates up to 4000 Hz the first rise can count as
         * a step at once.
         */
        private long sample, lastStep = -1000;
        private int secondSamples, secondSteps, totalSteps, seconds;
        private double dynamicSum, peak;
        /**
         * Result of the last completed second, copied to the caller on every sample, so between
         * seconds result repeats it.
         */
        private final double[] state = new double[6];

        Motion(int hz) {
            this.hz = hz;
        }

        boolean add(int x, int y, int z, double[] result) {
            // A non-positive rate leaves result untouched and never completes a second.
            if (hz <= 0) {
                return false;
            }
            // The first sample seeds the gravity estimate, so the filter does not climb up from
            // zero.
            if (!gravitySet) {
                gx = x;
                gy = y;
                gz = z;
                gravitySet = true;
            }
            // Smoothing factor for a time constant of half a second; at 50 Hz a is 1/26.
            double a = 1.0 / (0.5 * hz + 1);
            gx += a * (x - gx);
            gy += a * (y - gy);
            gz += a * (z - gz);
            // Counts to g at 256 counts per g: (0, 256, 0) gives 1.0.
            double g = Math.sqrt((double) x * x + (double) y * y + (double) z * z) / 256;
            dynamicSum += Math.abs(g - 1);
            peak = Math.max(peak, g);
            // Hysteresis: once a step is counted, no other can count until the magnitude has
            // dropped below 1.0 g.
            if (!aboveStep && g > 1.15 && sample - lastStep >= 0.25 * hz) {
                aboveStep = true;
                lastStep = sample;
                secondSteps++;
            } else if (aboveStep && g < 1.0) {
                aboveStep = false;
            }
            sample++;
            boolean done = false;
            if (++secondSamples >= hz) {
                stepHistory[seconds % stepHistory.length] = secondSteps;
                seconds++;
                totalSteps += secondSteps;
                int recentSteps = 0;
                for (int s : stepHistory) {
                    recentSteps += s;
                }
                // Steps per minute over the last ten seconds, or fewer early on: 6 steps after 3
                // seconds give 120.
                double pace = recentSteps * 60.0 / Math.min(seconds, stepHistory.length);
                // Mean deviation of the magnitude from 1 g over the second, in mg.
                double intensity = dynamicSum / secondSamples * 1000;
                double norm = Math.sqrt(gx * gx + gy * gy + gz * gz);
                // Angle between gravity and the y axis regardless of sign: gravity along y gives
                // 0, perpendicular to it 90.
                double tilt = norm > 0 ? Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, Math.abs(gy) / norm)))) : 0;
                int motion;
                // Order matters: a fall needs a peak above 2.5 g while tilted over 60° and wins
                // over pace; above 140 steps/min is running and above 40 walking; only then does
                // tilt alone decide between lying and standing.
                if (peak > 2.5 && tilt > 60) {
                    motion = 5;
                } else if (pace > 140) {
                    motion = 3;
                } else if (pace > 40) {
                    motion = 1;
                } else if (tilt > 60) {
                    motion = 4;
                } else {
                    motion = 2;
                }
                state[0] = motion;
                state[1] = intensity;
                state[2] = pace;
                state[3] = secondSteps;
                state[4] = totalSteps;
                state[5] = tilt;
                // Per-second accumulators reset here, while gravity, total steps and step history
                // carry on.
                secondSamples = 0;
                secondSteps = 0;
                dynamicSum = 0;
                peak = 0;
                done = true;
            }
            // Copies as many values as result can hold, so a shorter array gets a prefix.
            System.arraycopy(state, 0, result, 0, Math.min(state.length, result.length));
            return done;
        }
    }
}
