package com.quavavo.health.util;

import java.util.Arrays;

/**
 * The samples of one single-lead record, in the order the packages arrived, with the time the
 * record started and its sample rate.
 */
public class EcgDataSource {
    private final long startTime;
    private final int sample;
    private int[] data;
    private int size;

    /**
     * Room for 60 s is taken up front and grows as needed. A sample rate of 0 or less throws
     * IllegalArgumentException, since no time axis can be drawn from it.
     */
    public EcgDataSource(long startTime, int sample) {
        if (sample <= 0) {
            throw new IllegalArgumentException("sample rate " + sample);
        }
        this.startTime = startTime;
        this.sample = sample;
        data = new int[sample * 60];
    }

    EcgDataSource(long startTime, int sample, int[] data) {
        this.startTime = startTime;
        this.sample = sample;
        this.data = data;
        size = data.length;
    }

    public void addPackage(int[] wave) {
        if (size + wave.length > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, size + wave.length));
        }
        System.arraycopy(wave, 0, data, size, wave.length);
        size += wave.length;
    }

    /**
     * The samples from the given second on, e.g. 0 gives the whole record. A start past the end
     * gives an empty array.
     */
    public int[] getInterceptEcgData(int startSecond) {
        int from = Math.min(size, startSecond * sample);
        return Arrays.copyOfRange(data, from, size);
    }

    public int getSample() {
        return sample;
    }

    long getStartTime() {
        return startTime;
    }

    int getSize() {
        return size;
    }

    int[] getData() {
        return data;
    }
}
