package com.callalio.ucarerg.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calnenex.process.SyntheticEcg;
import com.valbedor.param.ecg.EcgAnalysisSimpleResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EcgAndActivitySignalProcessorTest {

    @Test
    public void computedEcgGivesItsRateAndRPeaks() {
        final List<EcgAnalysisSimpleResult> beats = new ArrayList<>();
        EcgAndActivitySignalProcessor processor = processor(beats);
        for (short s : SyntheticEcg.ecg(200, 75, 200 * 20)) {
            processor.addEcgData((short) (s + 2048));
        }
        // 25 beats in 20 s; the first 2 s are learnt and the first beat found has no RR
        assertTrue(beats.size() >= 20);
        for (EcgAnalysisSimpleResult beat : beats) {
            int k = (int) Math.round((beat.packageIndex / 200.0 - 0.5) * 75 / 60);
            assertEquals(SyntheticEcg.rIndex(200, 75, k), beat.packageIndex, 1);
            assertEquals(160, beat.rr);
            assertEquals(75, beat.heartRate);
            assertEquals(1, beat.rType);
        }
    }

    /** The heart-rate processor smooths the beat rate: from 60 to 120 bpm it moves at most 10 bpm a beat. */
    @Test
    public void rateJumpIsReportedStepByStep() {
        final List<EcgAnalysisSimpleResult> beats = new ArrayList<>();
        EcgAndActivitySignalProcessor processor = processor(beats);
        for (double bpm : new double[]{60, 120}) {
            for (short s : SyntheticEcg.ecg(200, bpm, 200 * 20)) {
                processor.addEcgData((short) (s + 2048));
            }
        }
        assertEquals(60, beats.get(0).heartRate);
        for (int i = 1; i < beats.size(); i++) {
            assertTrue("beat " + i, Math.abs(beats.get(i).heartRate - beats.get(i - 1).heartRate) <= 10);
        }
        assertEquals(120, beats.get(beats.size() - 1).heartRate);
    }

    private static EcgAndActivitySignalProcessor processor(final List<EcgAnalysisSimpleResult> beats) {
        EcgAndActivitySignalProcessor processor = new EcgAndActivitySignalProcessor();
        processor.setEcgAndActivityCallback(new EcgAndActivitySignalProcessor.EcgAndActivityCallback() {
            @Override
            public void ecgCallback(EcgAnalysisSimpleResult result, int[] samples, int[] info) {
                if (result != null) {
                    beats.add(result);
                }
            }

            @Override
            public void accCallback(double[] value) {
            }

            @Override
            public void rangeCallback(int range) {
            }

            @Override
            public void noiseCallback(int noise) {
            }
        });
        return processor;
    }
}
