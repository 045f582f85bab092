/*
 * Stand-in for hrv.RRData of the HRV library used by com.calnenex.hrv.HRVLib.HrvLibHelper
 * (not on any served registry): a series of values (RR intervals, or a resampled RR signal) on a
 * time axis, each axis with its unit.
 */
package hrv;

import units.TimeUnit;

public class RRData {
    private final double[] timeAxis;
    private final TimeUnit timeAxisUnit;
    private final double[] valueAxis;
    private final TimeUnit valueAxisUnit;

    public RRData(double[] timeAxis, TimeUnit timeAxisUnit, double[] valueAxis, TimeUnit valueAxisUnit) {
        this.timeAxis = timeAxis;
        this.timeAxisUnit = timeAxisUnit;
        this.valueAxis = valueAxis;
        this.valueAxisUnit = valueAxisUnit;
    }

    public double[] getTimeAxis() {
        return timeAxis;
    }

    public TimeUnit getTimeAxisUnit() {
        return timeAxisUnit;
    }

    public double[] getValueAxis() {
        return valueAxis;
    }

    public TimeUnit getValueAxisUnit() {
        return valueAxisUnit;
    }
}
