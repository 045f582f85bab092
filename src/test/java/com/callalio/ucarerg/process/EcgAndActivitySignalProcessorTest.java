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
        EcgAndActivitySignalProcessor processor = new EcgAndActivitySignalProcessor();
        final List<EcgAnalysisSimpleResult> beats = new ArrayList<>();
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
}
