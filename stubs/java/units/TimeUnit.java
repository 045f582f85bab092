/*
 * Stand-in for the time unit of the HRV library that com.calnenex.hrv.HRVLib.HrvLibHelper uses
 * (package "units", not on any served registry). Only SECOND is used by the project.
 */
package units;

public enum TimeUnit {
    SECOND(1.0);

    private final double seconds;

    TimeUnit(double seconds) {
        this.seconds = seconds;
    }

    /** A value in this unit, in seconds. */
    public double toSeconds(double value) {
        return value * seconds;
    }
}
