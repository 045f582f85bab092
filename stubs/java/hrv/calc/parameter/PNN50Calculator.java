/*
 * Stand-in for hrv.calc.parameter.PNN50Calculator of the HRV library used by HrvLibHelper (not on
 * any served registry): NN50 as a percentage of the number of successive differences.
 */
package hrv.calc.parameter;

import hrv.RRData;

public class PNN50Calculator {

    public HRVParameter process(RRData data) {
        double nn50 = new NN50Calculator().process(data).getValue();
        return new HRVParameter(100 * nn50 / (data.getValueAxis().length - 1));
    }
}
