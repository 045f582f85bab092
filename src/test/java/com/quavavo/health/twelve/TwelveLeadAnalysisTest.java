/*
 * Builds 12-lead frames from TwelveLeadDevice and feeds them to the native ECG filter, beat
 * detector and analyser, checking what each one reports. ecg() turns the device's channels into
 * frames. The tachycardia test runs a whole record through EcgAnalyse and maps its result codes to
 * a class and a text through ECGData_Analyse and ECGDataUtil. The beat test drives EcgHRDetect one
 * frame at a time. The filter test compares three EcgFilter instances on sine inputs. Each test
 * builds its own objects, so no state is shared between tests.
 */
package com.quavavo.health.twelve;

import com.selbetor.ecg.jni.analyse.EcgAnalyse;
import com.selbetor.ecg.jni.filter.EcgFilter;
import com.selbetor.ecg.jni.heartrate.EcgHRDetect;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import stubs.device.TwelveLeadDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Rules of the filter, beat detection and analysis on the stand-in device's 12-lead ECG (the
 * record at its rate runs through ECGTestActivityTest).
 */
public class TwelveLeadAnalysisTest {
	private static final float GAIN = TwelveLeadDevice.GAIN;

	/** The stand-in device's rhythm at hr bpm, as EcgDataParser makes frames of its channels. */
	private static List<int[]> ecg(double hr, double seconds) {
		TwelveLeadDevice device = new TwelveLeadDevice("ECG2024060151" + "0001", hr);
		List<int[]> frames = new ArrayList<int[]>();
		// The loop yields seconds * SAMPLE_RATE frames; because n is compared with a double, a
		// fractional product rounds up to the next whole frame.
		for (int n = 0; n < seconds * TwelveLeadDevice.SAMPLE_RATE; n++) {
			int[] c = device.sample(n);
			// Slots 0 and 1 take the two device channels, and slots 2 to 5 are derived from them
			// using halving shifts. For c = {100, 40} the slots hold -60, -70, 80 and -10; because
			// >> rounds toward minus infinity, a sum of -3 gives 2 in slot 3.
			int[] frame = { c[0], c[1], c[1] - c[0], -((c[0] + c[1]) >> 1), c[0] - (c[1] >> 1), c[1] - (c[0] >> 1), 0,
					0, 0, 0, 0, 0 };
			// Device channels 2 to 7 overwrite the six zeros in slots 6 to 11.
			System.arraycopy(c, 2, frame, 6, 6);
			frames.add(frame);
		}
		return frames;
	}

	@Test
	public void fastRhythmFlaggedAsTachycardia() {
		List<int[]> frames = ecg(120, 10);
		EcgAnalyse analyse = new EcgAnalyse();
		// The output arrays are allocated before the call; ecgResult is read back by index once
		// the analysis returns.
		analyse.Axis = new int[3];
		analyse.ecgResult = new int[12];
		analyse.analyseEcgData(analyse, StringUtil.getEcgDataINTs(frames), frames.size(), 12, null, 0, 0);

		// The measured rate may differ from the device's 120 bpm by at most 1.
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
			// A return of 0 means the frame completed no beat, a positive value is the rate and a
			// negative value signals loss; the loop counts only the nonzero returns.
			int hr = detect.hrDetect(frame, 1, 12);
			if (hr != 0) {
				assertEquals(60, hr, 1);
				beats++;
			}
		}
		// the first 2 s teach the level and the first beat after them has no interval yet
		assertEquals(7, beats);
		int lost = 0;
		// 2500 all-zero frames follow the rhythm; exactly one of them may report loss, so the loss
		// is not repeated on every later frame.
		for (int n = 0; n < 2500; n++) {
			lost += detect.hrDetect(new int[12], 1, 12) < 0 ? 1 : 0;
		}
		assertEquals(1, lost);
	}

	@Test
	public void notchRemovesMainsAndOffPassesUnchanged() {
		EcgFilter mains = new EcgFilter(), ecg = new EcgFilter(), off = new EcgFilter();
		// mains and ecg get identical settings, while off differs only in its third argument (21
		// instead of 22) and is expected to pass samples through untouched.
		mains.initFilter((short) 1, (short) 11, (short) 22, (short) 31);
		ecg.initFilter((short) 1, (short) 11, (short) 22, (short) 31);
		off.initFilter((short) 1, (short) 11, (short) 21, (short) 31);
		double hum = 0, wave = 0;
		for (int n = 0; n < 1000; n++) {
			int[] at50 = new int[12], at10 = new int[12], plain = new int[12];
			// A 50 Hz sine sampled at 500 per second has 10 samples per cycle and peaks at GAIN;
			// every one of the 12 leads gets the same value.
			java.util.Arrays.fill(at50, (int) (GAIN * Math.sin(2 * Math.PI * 50 * n / 500.0)));
			int v10 = (int) (GAIN * Math.sin(2 * Math.PI * 10 * n / 500.0));
			java.util.Arrays.fill(at10, v10);
			java.util.Arrays.fill(plain, v10);
			mains.filter(at50, 1, 12);
			ecg.filter(at10, 1, 12);
			off.filter(plain, 1, 12);
			// Each sample that passes through off must equal its input exactly, including the
			// first ones.
			assertEquals(v10, plain[3]);
			// The first 500 samples, one second at this rate, are skipped so the filters can
			// settle before peaks are measured.
			if (n >= 500) {
				hum = Math.max(hum, Math.abs(at50[3]));
				wave = Math.max(wave, Math.abs(at10[3]));
			}
		}
		// The 50 Hz peak must stay below 1% of GAIN, while the 10 Hz wave must keep more than 95%
		// of it.
		assertTrue("50 Hz left " + hum, hum < GAIN / 100);
		assertTrue("10 Hz left " + wave, wave > GAIN * 0.95);
	}
}
