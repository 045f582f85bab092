/*
 * Stand-in for hrv.calc.manipulator.HRVCutToPowerTwoDataManipulator of the HRV library used by
 * HrvLibHelper (not on any served registry): keeps the first 2^k samples, the largest power of two
 * not above the length, so that a radix-2 FFT can follow.
 */
package hrv.calc.manipulator;

import java.util.Arrays;

import hrv.RRData;

public class HRVCutToPowerTwoDataManipulator implements HRVDataManipulator {

    @Override
    public RRData manipulate(RRData data) {
        int n = data.getValueAxis().length;
        int keep = n == 0 ? 0 : Integer.highestOneBit(n);
        return new RRData(Arrays.copyOf(data.getTimeAxis(), keep), data.getTimeAxisUnit(),
                Arrays.copyOf(data.getValueAxis(), keep), data.getValueAxisUnit());
    }
}
