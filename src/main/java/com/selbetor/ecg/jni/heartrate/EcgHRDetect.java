package com.selbetor.ecg.jni.heartrate;

/**
 * Real-time beat detection on the filtered 12-lead stream at 500 Hz. The detection signal is the
 * slope of the eight independent leads (I, II, V1 to V6) summed and integrated over 40 ms; a beat
 * is a rise of that signal over an adaptive threshold, at least 250 ms after the last one.
 * Data are interleaved: frame f, lead l is data[f * leads + l].
 */
public class EcgHRDetect {
	private static final int SAMPLE_RATE = 500;
	private static final int[] DETECT_LEADS = { 0, 1, 6, 7, 8, 9, 10, 11 };
	/** Integration window, 40 ms. */
	private static final int WINDOW = 20;
	/** Frames spent learning the signal level before the first beat, 2 s. */
	private static final int LEARN = 2 * SAMPLE_RATE;
	private static final int REFRACTORY = SAMPLE_RATE / 4;
	/** Frames without a beat after which -1 is reported, 4 s. */
	private static final int NO_BEAT = 4 * SAMPLE_RATE;
	/** Beats whose interval is averaged into the rate. */
	private static final int RR_COUNT = 4;
	/** Lowest threshold, in mV of summed slope over the window. */
	private static final double MIN_THRESHOLD = 0.5;

	private float gain = 10485.76f;
	private int[] last1, last2;
	private double[] window = new double[WINDOW];
	private double windowSum;
	private long count;
	private double peakLevel;
	private boolean inQrs;
	private double qrsMax;
	private long lastBeat = -1;
	private boolean noBeatSent;
	private int[] rr = new int[RR_COUNT];
	private int rrNum;

	/**
	 * @param gain device counts per mV
	 */
	public void initHr(float gain) {
		this.gain = gain;
		last1 = null;
		last2 = null;
		java.util.Arrays.fill(window, 0);
		windowSum = 0;
		count = 0;
		peakLevel = 0;
		inQrs = false;
		lastBeat = -1;
		noBeatSent = false;
		rrNum = 0;
	}

	/**
	 * Runs the frames through the detector. Returns, for the last beat found among them, the heart
	 * rate in bpm averaged over the latest intervals; 0 when no beat was found (and for the first
	 * beat, which has no interval yet); -1 once when no beat came for 4 s.
	 */
	public int hrDetect(int[] data, int frames, int leads) {
		int result = 0;
		for (int f = 0; f < frames; f++) {
			int[] frame = new int[leads];
			System.arraycopy(data, f * leads, frame, 0, leads);
			int r = detect(frame);
			if (r != 0) {
				result = r;
			}
		}
		return result;
	}

	private int detect(int[] frame) {
		double slope = 0;
		// read once: initHr may run on the drawing thread meanwhile
		int[] before = last2;
		if (before != null) {
			for (int l : DETECT_LEADS) {
				if (l < frame.length) {
					slope += Math.abs(frame[l] - before[l]);
				}
			}
		}
		last2 = last1;
		last1 = frame;
		slope /= gain;
		int pos = (int) (count % WINDOW);
		windowSum += slope - window[pos];
		window[pos] = slope;
		double feature = windowSum;
		count++;

		if (count <= LEARN) {
			peakLevel = Math.max(peakLevel, feature);
			return 0;
		}
		double threshold = Math.max(MIN_THRESHOLD, 0.4 * peakLevel);
		if (inQrs) {
			qrsMax = Math.max(qrsMax, feature);
			if (feature < threshold / 2) {
				inQrs = false;
				peakLevel = 0.875 * peakLevel + 0.125 * qrsMax;
			}
			return 0;
		}
		if (feature > threshold && (lastBeat < 0 || count - lastBeat >= REFRACTORY)) {
			inQrs = true;
			qrsMax = feature;
			int hr = 0;
			if (lastBeat >= 0) {
				System.arraycopy(rr, 0, rr, 1, RR_COUNT - 1);
				rr[0] = (int) (count - lastBeat);
				rrNum = Math.min(rrNum + 1, RR_COUNT);
				long sum = 0;
				for (int i = 0; i < rrNum; i++) {
					sum += rr[i];
				}
				hr = (int) Math.round(60.0 * SAMPLE_RATE * rrNum / sum);
			}
			lastBeat = count;
			noBeatSent = false;
			return hr;
		}
		if (!noBeatSent && count - Math.max(lastBeat, LEARN) > NO_BEAT) {
			// the rate is lost: lower the level so that smaller beats are found again
			noBeatSent = true;
			peakLevel /= 2;
			rrNum = 0;
			lastBeat = -1;
			return -1;
		}
		return 0;
	}
}
