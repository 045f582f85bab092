/*
 * Feeds a 20 s synthetic ECG at 200 Hz, with a 0.3 Hz sine drift of 400 bits and the 2048 offset
 * added, into SignalProcessorBaseLineS as two identical channels. It then checks that the drift is
 * removed from the delayed output.
 */
package com.calnenex.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignalProcessorBaseLineSTest {

    @Test
    public void driftingBaselineIsTakenOff() {
        int hz = 200;
        short[] ecg = SyntheticEcg.ecg(hz, 60, hz * 20);
        SignalProcessorBaseLineS baseLine = new SignalProcessorBaseLineS();
        baseLine.set(hz, 2);
        // the output lags 100 ms + 300 ms (half of each median) and starts once both windows are full
        int lag = 80;
        int first = -1;
        double residualSq = 0, driftSq = 0;
        int count = 0;
        for (int i = 0; i < ecg.length; i++) {
            double drift = 400 * Math.sin(2 * Math.PI * 0.3 * i / hz);
            short in = (short) Math.round(ecg[i] + drift + 2048);
            short[] out = baseLine.deletBastline(new short[]{in, in});
            // A non-positive output means the windows are not yet full, so the sample is skipped.
            if (out[0] <= 0) {
                continue;
            }
            if (first < 0) {
                first = i;
            }
            assertEquals(out[0], out[1]);
            // The output is compared with the clean ECG 80 samples earlier, after taking off the
            // offset.
            double residual = out[0] - 2048 - ecg[i - lag];
            residualSq += residual * residual;
            driftSq += drift * drift;
            count++;
        }
        // The first output comes at 2 × 80 = 160 samples, that is 0.8 s.
        assertEquals(2 * lag, first);
        // what is left is under a seventh of the drift
        assertTrue(Math.sqrt(residualSq / count) < Math.sqrt(driftSq / count) / 7);
    }
}
