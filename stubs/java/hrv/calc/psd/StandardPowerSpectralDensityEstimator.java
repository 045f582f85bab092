/*
 * Stand-in for hrv.calc.psd.StandardPowerSpectralDensityEstimator of the HRV library used by
 * HrvLibHelper (not on any served registry): the one-sided periodogram of an evenly sampled
 * series whose length is a power of two (radix-2 FFT). PSD is |X(k)|^2 / (fs * N), doubled except
 * at 0 and fs/2, for k = 0..N/2 at frequency k * fs / N, so that its integral over frequency is
 * the variance of a zero-mean series (value unit squared per Hz).
 */
package hrv.calc.psd;

import hrv.RRData;

public class StandardPowerSpectralDensityEstimator {

    public PowerSpectrum calculateEstimate(RRData data) {
        double[] v = data.getValueAxis();
        double[] t = data.getTimeAxis();
        int n = v.length;
        if (n < 2) {
            return new PowerSpectrum(new double[0], new double[0]);
        }
        if (Integer.bitCount(n) != 1) {
            throw new IllegalArgumentException("length " + n + " is not a power of two");
        }
        double fs = 1 / data.getTimeAxisUnit().toSeconds(t[1] - t[0]);
        double[] re = v.clone();
        double[] im = new double[n];
        fft(re, im);
        double[] power = new double[n / 2 + 1];
        double[] freq = new double[n / 2 + 1];
        for (int k = 0; k <= n / 2; k++) {
            double p = (re[k] * re[k] + im[k] * im[k]) / (fs * n);
            power[k] = (k == 0 || k == n / 2) ? p : 2 * p;
            freq[k] = k * fs / n;
        }
        return new PowerSpectrum(power, freq);
    }

    /** In-place iterative radix-2 FFT. */
    private static void fft(double[] re, double[] im) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double tr = re[i]; re[i] = re[j]; re[j] = tr;
                double ti = im[i]; im[i] = im[j]; im[j] = ti;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double ang = -2 * Math.PI / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    double wr = Math.cos(ang * k);
                    double wi = Math.sin(ang * k);
                    int a = i + k;
                    int b = a + len / 2;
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
}
