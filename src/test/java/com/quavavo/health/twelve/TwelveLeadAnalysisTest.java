package com.quavavo.health.twelve;

import com.selbetor.ecg.jni.analyse.EcgAnalyse;
import com.selbetor.ecg.jni.filter.EcgFilter;
import com.selbetor.ecg.jni.heartrate.EcgHRDetect;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Filtering, beat detection and analysis of a computed 12-lead ECG, as ECGTestActivity and
 * ExecutorThreadUtils chain them.
 */
public class TwelveLeadAnalysisTest {
	private static final float GAIN = 10485.76f;
	/** Centre and width (s, relative to the R peak) of P, Q, R, S and T. */
	private static final double[][] WAVES = { { -0.16, 0.02 }, { -0.025, 0.008 }, { 0, 0.01 }, { 0.025, 0.009 },
			{ 0.25, 0.04 } };
	/** Amplitudes (mV) of P, Q, R, S, T in I, II, V1 to V6. */
	private static final double[][] AMPS = { { 0.1, -0.05, 0.8, -0.1, 0.25 }, { 0.15, -0.08, 1.2, -0.2, 0.35 },
			{ 0.08, 0, 0.3, -1.0, 0.1 }, { 0.08, 0, 0.5, -1.2, 0.4 }, { 0.08, 0, 0.8, -0.8, 0.45 },
			{ 0.1, -0.05, 1.2, -0.5, 0.4 }, { 0.1, -0.1, 1.5, -0.3, 0.35 }, { 0.1, -0.1, 1.2, -0.2, 0.3 } };

	/**
	 * Frames of a sinus rhythm at hr bpm, the first R at 0.4 s, as EcgDataParser builds them. The T
	 * wave comes sooner at faster rates, its QTc staying the same.
	 */
	static List<int[]> ecg(double hr, double seconds) {
		double rr = 60 / hr;
		double qt = Math.sqrt(rr / 0.8);
		List<int[]> frames = new ArrayList<int[]>();
		for (int n = 0; n < seconds * 500; n++) {
			double t = n / 500.0;
			double[] v = new double[8];
			for (double r = 0.4 - rr; r < seconds + rr; r += rr) {
				for (int l = 0; l < 8; l++) {
					for (int w = 0; w < 5; w++) {
						double scale = w == 4 ? qt : 1;
						double d = (t - r - WAVES[w][0] * scale) / (WAVES[w][1] * scale);
						v[l] += AMPS[l][w] * Math.exp(-d * d / 2);
					}
				}
			}
			int i = (int) (v[0] * GAIN), ii = (int) (v[1] * GAIN);
			int[] frame = { i, ii, ii - i, -((i + ii) >> 1), i - (ii >> 1), ii - (i >> 1), 0, 0, 0, 0, 0, 0 };
			for (int l = 2; l < 8; l++) {
				frame[l + 4] = (int) (v[l] * GAIN);
			}
			frames.add(frame);
		}
		return frames;
	}

	@Test
	public void recordAnalysedAtItsHeartRate() {
		EcgFilter filter = new EcgFilter();
		filter.initFilter((short) 3, (short) 13, (short) 22, (short) 33);
		List<int[]> frames = ecg(75, 10);
		for (int[] frame : frames) {
			filter.filter(frame, 1, 12);
		}
		EcgAnalyse analyse = new EcgAnalyse();
		analyse.Axis = new int[3];
		analyse.ecgResult = new int[12];
		analyse.initEcgAnalyseLib(GAIN);
		analyse.analyseEcgData(analyse, StringUtil.getEcgDataINTs(frames), frames.size(), 12, new int[5000], 0,
				filter.GetFilterOffset());

		assertEquals(75, analyse.HR, 1);
		assertEquals(800, analyse.RR, 10);
		assertTrue("PR " + analyse.PR, analyse.PR >= 130 && analyse.PR <= 200);
		assertTrue("QRS " + analyse.QRS, analyse.QRS >= 60 && analyse.QRS <= 120);
		assertTrue("QT " + analyse.QT, analyse.QT >= 320 && analyse.QT <= 420);
		assertTrue("QRS axis " + analyse.Axis[1], analyse.Axis[1] > 30 && analyse.Axis[1] < 90);
		assertEquals(1500, analyse.RV5, 150);
		assertEquals(-1000, analyse.SV1, 150);
		assertEquals(EcgAnalyse.TYPE_SINUS, analyse.typeEcg);
		String json = ECGData_Analyse.analyseECGDataResult(analyse.typeEcg, analyse.ecgResult);
		assertEquals("正常心电图", ECGDataUtil.getClassByJson(json));
		assertEquals("窦性心律", ECGDataUtil.getResuByJson(json));
	}

	@Test
	public void fastRhythmFlaggedAsTachycardia() {
		List<int[]> frames = ecg(120, 10);
		EcgAnalyse analyse = new EcgAnalyse();
		analyse.Axis = new int[3];
		analyse.ecgResult = new int[12];
		analyse.analyseEcgData(analyse, StringUtil.getEcgDataINTs(frames), frames.size(), 12, null, 0, 0);

		assertEquals(120, analyse.HR, 1);
		assertEquals(1, analyse.ecgResult[EcgAnalyse.RESULT_TACHYCARDIA]);
		String json = ECGData_Analyse.analyseECGDataResult(analyse.typeEcg, analyse.ecgResult);
		assertEquals("异常心电图", ECGDataUtil.getClassByJson(json));
		assertTrue(ECGDataUtil.getResuByJson(json).startsWith("窦性心动过速"));
	}

	@Test
	public void beatsDetectedLiveThenLossReported() {
		EcgHRDetect detect = new EcgHRDetect();
		detect.initHr(GAIN);
		int beats = 0;
		for (int[] frame : ecg(60, 10)) {
			int hr = detect.hrDetect(frame, 1, 12);
			if (hr != 0) {
				assertEquals(60, hr, 1);
				beats++;
			}
		}
		// the first 2 s teach the level and the first beat after them has no interval yet
		assertEquals(7, beats);
		int lost = 0;
		for (int n = 0; n < 2500; n++) {
			lost += detect.hrDetect(new int[12], 1, 12) < 0 ? 1 : 0;
		}
		assertEquals(1, lost);
	}

	@Test
	public void notchRemovesMainsAndOffPassesUnchanged() {
		EcgFilter mains = new EcgFilter(), ecg = new EcgFilter(), off = new EcgFilter();
		mains.initFilter((short) 1, (short) 11, (short) 22, (short) 31);
		ecg.initFilter((short) 1, (short) 11, (short) 22, (short) 31);
		off.initFilter((short) 1, (short) 11, (short) 21, (short) 31);
		double hum = 0, wave = 0;
		for (int n = 0; n < 1000; n++) {
			int[] at50 = new int[12], at10 = new int[12], plain = new int[12];
			java.util.Arrays.fill(at50, (int) (GAIN * Math.sin(2 * Math.PI * 50 * n / 500.0)));
			int v10 = (int) (GAIN * Math.sin(2 * Math.PI * 10 * n / 500.0));
			java.util.Arrays.fill(at10, v10);
			java.util.Arrays.fill(plain, v10);
			mains.filter(at50, 1, 12);
			ecg.filter(at10, 1, 12);
			off.filter(plain, 1, 12);
			assertEquals(v10, plain[3]);
			if (n >= 500) {
				hum = Math.max(hum, Math.abs(at50[3]));
				wave = Math.max(wave, Math.abs(at10[3]));
			}
		}
		assertTrue("50 Hz left " + hum, hum < GAIN / 100);
		assertTrue("10 Hz left " + wave, wave > GAIN * 0.95);
	}
}
