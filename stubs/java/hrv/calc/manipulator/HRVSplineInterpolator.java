/*
 * Stand-in for hrv.calc.manipulator.HRVSplineInterpolator of the HRV library used by HrvLibHelper
 * (not on any served registry): resamples the unevenly timed values on an even grid of the given
 * rate (Hz) with a natural cubic spline through all points, from the first time to the last.
 */
package hrv.calc.manipulator;

import hrv.RRData;

public class HRVSplineInterpolator implements HRVDataManipulator {
    private final double hz;

    public HRVSplineInterpolator(double hz) {
        this.hz = hz;
    }

    @Override
    public RRData manipulate(RRData data) {
        double[] x = data.getTimeAxis();
        double[] y = data.getValueAxis();
        int n = x.length;
        if (n < 2) {
            return data;
        }
        double[] m = secondDerivatives(x, y);
        // grid step in the unit of the time axis
        double step = 1 / hz / data.getTimeAxisUnit().toSeconds(1);
        int count = (int) Math.floor((x[n - 1] - x[0]) / step) + 1;
        double[] t = new double[count];
        double[] v = new double[count];
        int k = 0;
        for (int i = 0; i < count; i++) {
            t[i] = x[0] + i * step;
            while (k < n - 2 && t[i] > x[k + 1]) {
                k++;
            }
            double h = x[k + 1] - x[k];
            double a = (x[k + 1] - t[i]) / h;
            double b = (t[i] - x[k]) / h;
            v[i] = a * y[k] + b * y[k + 1] + ((a * a * a - a) * m[k] + (b * b * b - b) * m[k + 1]) * h * h / 6;
        }
        return new RRData(t, data.getTimeAxisUnit(), v, data.getValueAxisUnit());
    }

    /**
     * Second derivatives at the knots, zero at both ends (natural spline), from the tridiagonal
     * system solved by the Thomas algorithm.
     */
    private static double[] secondDerivatives(double[] x, double[] y) {
        int n = x.length;
        double[] m = new double[n];
        double[] c = new double[n];
        double[] d = new double[n];
        for (int i = 1; i < n - 1; i++) {
            double h0 = x[i] - x[i - 1];
            double h1 = x[i + 1] - x[i];
            double rhs = 6 * ((y[i + 1] - y[i]) / h1 - (y[i] - y[i - 1]) / h0);
            double diag = 2 * (h0 + h1) - h0 * c[i - 1];
            c[i] = h1 / diag;
            d[i] = (rhs - h0 * d[i - 1]) / diag;
        }
        for (int i = n - 2; i > 0; i--) {
            m[i] = d[i] - c[i] * m[i + 1];
        }
        return m;
    }
}
