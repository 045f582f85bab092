/*
 * Stand-in for the result type of the HRV library's parameter calculators (hrv.calc.parameter,
 * not on any served registry): one computed value, in the unit of the input values.
 */
package hrv.calc.parameter;

public class HRVParameter {
    private final double value;

    public HRVParameter(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }

    /** Successive differences v[i+1] - v[i] of the values. */
    static double[] differences(double[] v) {
        double[] d = new double[Math.max(0, v.length - 1)];
        for (int i = 0; i < d.length; i++) {
            d[i] = v[i + 1] - v[i];
        }
        return d;
    }
}
