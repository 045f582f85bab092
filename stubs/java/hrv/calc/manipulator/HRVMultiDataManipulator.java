/*
 * Stand-in for hrv.calc.manipulator.HRVMultiDataManipulator of the HRV library used by
 * HrvLibHelper (not on any served registry): runs the added steps in the order they were added.
 */
package hrv.calc.manipulator;

import java.util.ArrayList;

import hrv.RRData;

public class HRVMultiDataManipulator implements HRVDataManipulator {
    private final ArrayList<HRVDataManipulator> steps = new ArrayList<HRVDataManipulator>();

    public void addManipulator(HRVDataManipulator m) {
        steps.add(m);
    }

    @Override
    public RRData manipulate(RRData data) {
        for (HRVDataManipulator m : steps) {
            data = m.manipulate(data);
        }
        return data;
    }
}
