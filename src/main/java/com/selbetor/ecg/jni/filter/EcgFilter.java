package com.selbetor.ecg.jni.filter;

/**
 * Real-time filters of the 12-lead stream at 500 Hz, applied in place frame by frame. Each lead
 * runs through four stages: baseline (high-pass), EMG (low-pass), AC (notch) and low-pass. The
 * codes are those of ECGTestActivity: the tens digit picks the filter and the lowest code of each
 * group is OFF.
 * <ul>
 * <li>base: 1 OFF, 2 0.05 Hz, 3 0.25 Hz, 4 0.5 Hz</li>
 * <li>EMG: 11 OFF, 12 25 Hz, 13 35 Hz, 14 45 Hz</li>
 * <li>AC: 21 OFF, 22 50 Hz, 23 60 Hz</li>
 * <li>low-pass: 31 OFF, 32 75 Hz, 33 100 Hz, 34 150 Hz, 35 40 Hz, 36 25 Hz</li>
 * </ul>
 * Data are interleaved: frame f, lead l is data[f * leads + l].
 */
public class EcgFilter {
	public static final int SAMPLE_RATE = 500;
	private static final int MAX_LEADS = 12;
	/** Notch quality: about 5 Hz wide at 50 Hz. */
	private static final double NOTCH_Q = 10;
	private static final double BUTTERWORTH_Q = Math.sqrt(0.5);
	/** Length of one baseline judging window: half a second. */
	private static final int JUDGE_FRAMES = SAMPLE_RATE / 2;
	/**
	 * Largest change of a lead's mean between two judging windows for a stable baseline, in
	 * device counts (10485.76 counts are 1 mV, so this is 0.1 mV).
	 */
	private static final double JUDGE_LIMIT = 1048.576;

	private Stage[] stages = new Stage[0];
	private boolean primed;

	private double[] judgeSum = new double[MAX_LEADS];
	private double[] judgeLast = new double[MAX_LEADS];
	private int judgeCount;
	private boolean judgeHasLast;
	private int judgeState = -1;

	/**
	 * One second-order section per lead (direct form I). b/a are normalised so that a0 = 1.
	 */
	private static class Stage {
		final double b0, b1, b2, a1, a2;
		final double[] x1 = new double[MAX_LEADS], x2 = new double[MAX_LEADS];
		final double[] y1 = new double[MAX_LEADS], y2 = new double[MAX_LEADS];

		Stage(double b0, double b1, double b2, double a0, double a1, double a2) {
			this.b0 = b0 / a0;
			this.b1 = b1 / a0;
			this.b2 = b2 / a0;
			this.a1 = a1 / a0;
			this.a2 = a2 / a0;
		}

		double run(int lead, double x) {
			double y = b0 * x + b1 * x1[lead] + b2 * x2[lead] - a1 * y1[lead] - a2 * y2[lead];
			x2[lead] = x1[lead];
			x1[lead] = x;
			y2[lead] = y1[lead];
			y1[lead] = y;
			return y;
		}

		/** Response to a constant input, 0 for a high-pass. */
		double dcGain() {
			return (b0 + b1 + b2) / (1 + a1 + a2);
		}

		/** Sets the state as if x had been the input for ever, so the first frame makes no step. */
		void prime(int lead, double x) {
			double y = x * dcGain();
			x1[lead] = x2[lead] = x;
			y1[lead] = y2[lead] = y;
		}

		/** Group delay at 0 Hz in samples; only meaningful when dcGain() is not 0. */
		double dcDelay() {
			return (b1 + 2 * b2) / (b0 + b1 + b2) - (a1 + 2 * a2) / (1 + a1 + a2);
		}
	}

	public void initFilter(short base, short mc, short ac, short lp) {
		java.util.List<Stage> list = new java.util.ArrayList<Stage>();
		double hp = base == 2 ? 0.05 : base == 3 ? 0.25 : base == 4 ? 0.5 : 0;
		if (hp > 0) {
			// first order, bilinear transform
			double k = Math.tan(Math.PI * hp / SAMPLE_RATE);
			list.add(new Stage(1, -1, 0, 1 + k, k - 1, 0));
		}
		double emg = mc == 12 ? 25 : mc == 13 ? 35 : mc == 14 ? 45 : 0;
		if (emg > 0) {
			list.add(lowPass(emg));
		}
		double notch = ac == 22 ? 50 : ac == 23 ? 60 : 0;
		if (notch > 0) {
			double w = 2 * Math.PI * notch / SAMPLE_RATE;
			double alpha = Math.sin(w) / (2 * NOTCH_Q);
			list.add(new Stage(1, -2 * Math.cos(w), 1, 1 + alpha, -2 * Math.cos(w), 1 - alpha));
		}
		double low = lp == 32 ? 75 : lp == 33 ? 100 : lp == 34 ? 150 : lp == 35 ? 40 : lp == 36 ? 25 : 0;
		if (low > 0) {
			list.add(lowPass(low));
		}
		stages = list.toArray(new Stage[list.size()]);
		primed = false;
	}

	private static Stage lowPass(double f) {
		double w = 2 * Math.PI * f / SAMPLE_RATE;
		double alpha = Math.sin(w) / (2 * BUTTERWORTH_Q);
		double c = Math.cos(w);
		return new Stage((1 - c) / 2, 1 - c, (1 - c) / 2, 1 + alpha, -2 * c, 1 - alpha);
	}

	public void filter(int[] data, int frames, int leads) {
		// read once: initFilter may run on the UI thread meanwhile
		Stage[] stages = this.stages;
		if (!primed) {
			for (int l = 0; l < leads; l++) {
				double x = data[l];
				for (Stage s : stages) {
					s.prime(l, x);
					x = x * s.dcGain();
				}
			}
			primed = true;
		}
		for (int f = 0; f < frames; f++) {
			for (int l = 0; l < leads; l++) {
				double x = data[f * leads + l];
				for (Stage s : stages) {
					x = s.run(l, x);
				}
				data[f * leads + l] = (int) Math.round(x);
			}
		}
	}

	public void initBaseLineJudge() {
		judgeCount = 0;
		judgeHasLast = false;
		judgeState = -1;
		java.util.Arrays.fill(judgeSum, 0);
	}

	/**
	 * Compares the mean of each lead over consecutive half-second windows of filtered frames.
	 * Returns -1 while judging and 0 once two windows in a row agree on every lead; 0 then stays
	 * until initBaseLineJudge.
	 */
	public int isBaseLineStable(int[] data, int frames, int leads) {
		for (int f = 0; f < frames && judgeState == -1; f++) {
			for (int l = 0; l < leads; l++) {
				judgeSum[l] += data[f * leads + l];
			}
			if (++judgeCount < JUDGE_FRAMES) {
				continue;
			}
			boolean stable = judgeHasLast;
			for (int l = 0; l < leads; l++) {
				double mean = judgeSum[l] / JUDGE_FRAMES;
				if (Math.abs(mean - judgeLast[l]) > JUDGE_LIMIT) {
					stable = false;
				}
				judgeLast[l] = mean;
				judgeSum[l] = 0;
			}
			judgeHasLast = true;
			judgeCount = 0;
			if (stable) {
				judgeState = 0;
			}
		}
		return judgeState;
	}

	/**
	 * Delay of the filtered frames behind the input at low frequencies, in frames, summed over
	 * the active stages that pass 0 Hz (the high-pass has no such delay).
	 */
	public int GetFilterOffset() {
		double delay = 0;
		for (Stage s : stages) {
			if (Math.abs(s.dcGain()) > 1e-9) {
				delay += s.dcDelay();
			}
		}
		return (int) Math.round(delay);
	}
}
