package test.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calnenex.process.SyntheticEcg;
import com.valbedor.common.buffer.DataWriter;
import com.valbedor.param.ecg.EcgAnalysisSimpleResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TestCallEcgTest {
    private static final int HZ = 500;

    /**
     * Amplitude of the given frequency in the last second of the filtered signal.
     */
    private static double amplitude(short[] y, double f) {
        double re = 0, im = 0;
        for (int i = y.length - HZ; i < y.length; i++) {
            re += y[i] * Math.cos(2 * Math.PI * f * i / HZ);
            im += y[i] * Math.sin(2 * Math.PI * f * i / HZ);
        }
        return 2 * Math.hypot(re, im) / HZ;
    }

    private static short[] filter(TestCallEcgActivity.POWER_LINE_FILTER plf, boolean lp25, double mains) {
        TestCallEcg.get().init(HZ);
        short[] out = new short[2 * HZ];
        for (int i = 0; i < out.length; i++) {
            double v = 2048 + 300 * Math.sin(2 * Math.PI * 5 * i / HZ) + 200 * Math.sin(2 * Math.PI * mains * i / HZ);
            out[i] = TestCallEcg.call_runtime_filter(new short[]{(short) Math.round(v)}, plf, lp25, false, false)[0];
        }
        return out;
    }

    @Test
    public void notchAndLowPassTakeOffTheMainsTone() {
        assertTrue(TestCallEcgActivity.libraryIsLoad());
        short[] notch50 = filter(TestCallEcgActivity.POWER_LINE_FILTER._50HZ, false, 50);
        assertTrue(amplitude(notch50, 50) < 5);
        assertEquals(300, amplitude(notch50, 5), 10);
        short[] notch60 = filter(TestCallEcgActivity.POWER_LINE_FILTER._60HZ, false, 60);
        assertTrue(amplitude(notch60, 60) < 5);
        short[] lowPass = filter(TestCallEcgActivity.POWER_LINE_FILTER.NO, true, 60);
        assertTrue(amplitude(lowPass, 60) < 40);
        assertEquals(300, amplitude(lowPass, 5), 10);
    }

    /** DataWriter's multi-lead filter: the 40 Hz flag low-passes at 40 Hz, the 25 Hz flag at 25 Hz. */
    @Test
    public void multiLeadFilterTakesEachLowPassFlagAsNamed() {
        assertEquals(79, amplitude(multiLead(true, false), 50), 10);
        assertTrue(amplitude(multiLead(false, true), 50) < 40);
    }

    private static short[] multiLead(boolean lp40, boolean lp25) {
        TestCallEcg.get().init(HZ);
        short[] out = new short[2 * HZ];
        for (int i = 0; i < out.length; i++) {
            short[][] leads = {{(short) Math.round(2048 + 150 * Math.sin(2 * Math.PI * 50 * i / HZ))}};
            out[i] = DataWriter.call_runtime_filter(leads, TestCallEcgActivity.POWER_LINE_FILTER.NO, lp40, false, lp25)[0][0];
        }
        return out;
    }

    @Test
    public void analysisFlagsBeatsAtTheirRPeaks() {
        TestCallEcg analysis = new TestCallEcg();
        analysis.init(200);
        List<EcgAnalysisSimpleResult> beats = new ArrayList<>();
        for (short s : SyntheticEcg.ecg(200, 75, 200 * 15)) {
            EcgAnalysisSimpleResult beat = analysis.EcgAnalysisResult(new short[]{s, s, s});
            if (beat != null) {
                beats.add(beat);
            }
        }
        assertTrue(beats.size() >= 15);
        for (EcgAnalysisSimpleResult beat : beats) {
            int k = (int) Math.round((beat.packageIndex / 200.0 - 0.5) * 75 / 60);
            assertEquals(SyntheticEcg.rIndex(200, 75, k), beat.packageIndex, 1);
            assertEquals(160, beat.rr);
            assertEquals(1, beat.rType);
        }
    }
}
