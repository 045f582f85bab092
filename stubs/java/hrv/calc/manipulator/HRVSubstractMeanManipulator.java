/*
 * Stand-in for hrv.calc.manipulator.HRVSubstractMeanManipulator of the HRV library used by
 * HrvLibHelper (not on any served registry): subtracts the mean of the values (removes DC).
 */
package hrv.calc.manipulator;

import hrv.RRData;

public class HRVSubstractMeanManipulator implements HRVDataManipulator {

    @Override
    public RRData manipulate(RRData data) {
        double[] v = data.getValueAxis();
        double mean = 0;
        for (double x : v) {
            mean += x;
        }
        mean /= v.length;
        double[] out = new double[v.length];
        for (int i = 0; i < v.length; i++) {
            out[i] = v[i] - mean;
        }
        return new RRData(data.getTimeAxis(), data.getTimeAxisUnit(), out, data.getValueAxisUnit());
    }
}
