/*
 * Stand-in for hrv.calc.parameter.SDSDCalculator of the HRV library used by HrvLibHelper (not on
 * any served registry): standard deviation (population form) of the successive differences.
 */
package hrv.calc.parameter;

import hrv.RRData;

public class SDSDCalculator {

    public HRVParameter process(RRData data) {
        double[] d = HRVParameter.differences(data.getValueAxis());
        double mean = 0;
        for (double x : d) {
            mean += x;
        }
        mean /= d.length;
        double var = 0;
        for (double x : d) {
            var += (x - mean) * (x - mean);
        }
        return new HRVParameter(Math.sqrt(var / d.length));
    }
}
