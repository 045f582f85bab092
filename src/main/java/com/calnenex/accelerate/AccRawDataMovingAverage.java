/*
 * Keeps a ring of the last five samples plus a running sum per axis, so addAcc updates the average
 * in constant time and getAcc only divides by the number of samples held.
 */
package com.calnenex.accelerate;

/**
 * Moving average of the last 5 accelerometer samples, each axis on its own.
 */
public class AccRawDataMovingAverage {
    private static final int LENGTH = 5;

    private final short[][] samples = new short[LENGTH][3];
    private final int[] sum = new int[3];
    private int count;

    public void addAcc(short x, short y, short z) {
        // count % LENGTH picks the next slot in turn; once the ring is full, that slot holds the
        // oldest sample.
        short[] slot = samples[count % LENGTH];
        // The slot about to be overwritten still holds the oldest sample, so it is taken out of
        // the sum before the new one is added.
        if (count >= LENGTH) {
            for (int i = 0; i < 3; i++) {
                sum[i] -= slot[i];
            }
        }
        slot[0] = x;
        slot[1] = y;
        slot[2] = z;
        for (int i = 0; i < 3; i++) {
            sum[i] += slot[i];
        }
        count++;
    }

    /**
     * Zeros before the first sample.
     */
    public short[] getAcc() {
        int size = Math.min(count, LENGTH);
        short[] acc = new short[3];
        if (size > 0) {
            for (int i = 0; i < 3; i++) {
                // Rounded per axis: sums of 3, 4 and 4 over 3 samples give 11 / 3 = 3.67, which
                // becomes 4.
                acc[i] = (short) Math.round((float) sum[i] / size);
            }
        }
        return acc;
    }

    public void clear() {
        // Old slot values need not be zeroed, because the subtraction is skipped until every slot
        // has been written again.
        count = 0;
        sum[0] = sum[1] = sum[2] = 0;
    }
}
