package com.calnenex.demo.ecg;

/**
 * Receives the replayed demo data: one ECG package (one sample of each lead, 12-bit around 2048)
 * and one accelerometer sample at a time.
 */
public interface EcgDemoListener {
    void addEcgData(short[] ecgData);

    void addAccData(short x, short y, short z);
}
