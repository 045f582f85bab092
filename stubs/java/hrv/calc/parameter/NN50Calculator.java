/*
 * Stand-in for hrv.calc.parameter.NN50Calculator of the HRV library used by HrvLibHelper (not on
 * any served registry): the number of successive differences larger than 50 ms in magnitude.
 */
package hrv.calc.parameter;

import hrv.RRData;

public class NN50Calculator {

    public HRVParameter process(RRData data) {
        int count = 0;
        for (double d : HRVParameter.differences(data.getValueAxis())) {
            if (Math.abs(data.getValueAxisUnit().toSeconds(d)) > 0.05) {
                count++;
            }
        }
        return new HRVParameter(count);
    }
}
