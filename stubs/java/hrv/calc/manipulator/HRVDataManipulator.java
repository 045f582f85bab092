/*
 * Stand-in for the HRV library's data-manipulator type (hrv.calc.manipulator, not on any served
 * registry): one step that turns an RRData series into another.
 */
package hrv.calc.manipulator;

import hrv.RRData;

public interface HRVDataManipulator {
    RRData manipulate(RRData data);
}
