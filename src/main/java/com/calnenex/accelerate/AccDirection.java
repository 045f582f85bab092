package com.calnenex.accelerate;

/**
 * Turns accelerometer axes from the way the sensor is mounted in the device to the device's own
 * axes. The mounting direction is the 3-bit code the device reports (Collector.getmDirection):
 * bits 0-1 give quarter turns about z, bit 2 a sensor mounted face down (turned about y).
 */
public class AccDirection {
    private static final AccDirection SHARE = new AccDirection();

    private volatile int direction = 0;

    public static AccDirection getShareAccDirection() {
        return SHARE;
    }

    public void setAccDirection(int direction) {
        this.direction = direction & 0x07;
    }

    public short[] data(short x, short y, short z) {
        int d = direction;
        int ax = x, ay = y, az = z;
        if ((d & 0x04) != 0) {
            ax = -ax;
            az = -az;
        }
        for (int i = 0; i < (d & 0x03); i++) {
            int t = ax;
            ax = -ay;
            ay = t;
        }
        return new short[]{(short) ax, (short) ay, (short) az};
    }
}
