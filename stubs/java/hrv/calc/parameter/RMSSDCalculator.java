/*
 * Stand-in for hrv.calc.parameter.RMSSDCalculator of the HRV library used by HrvLibHelper (not on
 * any served registry): root mean square of the successive differences.
 */
package hrv.calc.parameter;

import hrv.RRData;

public class RMSSDCalculator {

    public HRVParameter process(RRData data) {
        double[] d = HRVParameter.differences(data.getValueAxis());
        double sum = 0;
        for (double x : d) {
            sum += x * x;
        }
        return new HRVParameter(Math.sqrt(sum / d.length));
    }
}
