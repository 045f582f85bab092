package com.selbetor.ecg.jni.analyse;

/**
 * Analysis of a filtered 12-lead record at 500 Hz (leads I, II, III, aVR, aVL, aVF, V1 to V6).
 * Beats are found on the slope of the eight independent leads, the regular beats are averaged,
 * and the intervals, axes and amplitudes are measured on the averaged beat. The results are
 * written into the fields of the object passed to analyseEcgData; Axis and ecgResult must be
 * allocated by the caller (3 and 12 members).
 */
public class EcgAnalyse {
	/** typeEcg: too few beats to analyse. */
	public static final int TYPE_NONE = 0;
	/** typeEcg: a P wave leads every QRS. */
	public static final int TYPE_SINUS = 1;
	/** typeEcg: no P wave, regular intervals. */
	public static final int TYPE_NO_P = 2;
	/** typeEcg: no P wave, irregular intervals. */
	public static final int TYPE_NO_P_IRREGULAR = 3;

	/** ecgResult members, 1 when found. */
	public static final int RESULT_TACHYCARDIA = 0;
	public static final int RESULT_BRADYCARDIA = 1;
	public static final int RESULT_IRREGULAR = 2;
	public static final int RESULT_PREMATURE = 3;
	public static final int RESULT_LONG_PR = 4;
	public static final int RESULT_SHORT_PR = 5;
	public static final int RESULT_WIDE_QRS = 6;
	public static final int RESULT_LONG_QT = 7;
	public static final int RESULT_LEFT_AXIS = 8;
	public static final int RESULT_RIGHT_AXIS = 9;
	public static final int RESULT_LV_VOLTAGE = 10;
	public static final int RESULT_PACED = 11;

	private static final float VERSION = 1.0f;
	private static final int RATE = 500;
	private static final int MS = 1000 / RATE;
	private static final int[] INDEPENDENT = { 0, 1, 6, 7, 8, 9, 10, 11 };
	private static final int LEAD_I = 0, LEAD_AVF = 5, LEAD_V1 = 6, LEAD_V5 = 10;
	/** Averaged beat window around the QRS: 300 ms before, 600 ms after. */
	private static final int PRE = 150, POST = 300;

	/** P, QRS and T axes in degrees. */
	public int[] Axis;
	public int[] ecgResult;
	public int typeEcg;
	/** bpm */
	public int HR;
	/** ms */
	public int PR, QRS, QT, QTc, RR;
	/** uV; SV1 is the S depth, negative. */
	public int RV5, SV1;

	private float gain = 10485.76f;

	/**
	 * @param gain device counts per mV
	 */
	public void initEcgAnalyseLib(float gain) {
		this.gain = gain;
	}

	public float getEcgDllVersion() {
		return VERSION;
	}

	/**
	 * @param result receives the results
	 * @param data   frames * leads samples, interleaved
	 * @param pace   one pace flag per frame (1 = pacemaker pulse), of which paceLen are used
	 * @param offset delay of data behind pace, in frames (EcgFilter.GetFilterOffset)
	 */
	public void analyseEcgData(EcgAnalyse result, int[] data, int frames, int leads, int[] pace, int paceLen,
			int offset) {
		result.typeEcg = TYPE_NONE;
		result.HR = result.PR = result.QRS = result.QT = result.QTc = result.RR = 0;
		result.RV5 = result.SV1 = 0;
		java.util.Arrays.fill(result.Axis, 0);
		java.util.Arrays.fill(result.ecgResult, 0);

		int[][] lead = new int[leads][frames];
		for (int f = 0; f < frames; f++) {
			for (int l = 0; l < leads; l++) {
				lead[l][f] = data[f * leads + l];
			}
		}
		int[] beats = findBeats(lead, frames);
		if (beats.length < 3) {
			return;
		}
		int n = beats.length - 1;
		int[] rr = new int[n];
		long rrSum = 0;
		for (int i = 0; i < n; i++) {
			rr[i] = beats[i + 1] - beats[i];
			rrSum += rr[i];
		}
		int[] sorted = rr.clone();
		java.util.Arrays.sort(sorted);
		int median = sorted[n / 2];
		double rrMs = (double) rrSum * MS / n;
		result.RR = (int) Math.round(rrMs);
		result.HR = (int) Math.round(60000 / rrMs);

		// average the beats of regular interval that have the whole window in the record
		double[][] avg = new double[leads][PRE + POST];
		int used = 0;
		for (int i = 0; i < beats.length; i++) {
			int b = beats[i];
			boolean regular = i == 0 || Math.abs(rr[i - 1] - median) <= median / 5;
			if (!regular || b - PRE < 0 || b + POST > frames) {
				continue;
			}
			for (int l = 0; l < leads; l++) {
				for (int k = 0; k < PRE + POST; k++) {
					avg[l][k] += lead[l][b - PRE + k];
				}
			}
			used++;
		}
		if (used == 0) {
			return;
		}
		for (int l = 0; l < leads; l++) {
			for (int k = 0; k < PRE + POST; k++) {
				avg[l][k] /= used;
			}
		}
		int limit = Math.min(PRE + POST - 2, PRE + median * 7 / 10);
		measure(result, avg, median, limit);

		if (paceLen > 0) {
			int paced = 0;
			for (int b : beats) {
				for (int i = Math.max(0, b - offset - 120 / MS); i <= b - offset && i < paceLen; i++) {
					if (pace[i] != 0) {
						paced++;
						break;
					}
				}
			}
			result.ecgResult[RESULT_PACED] = paced * 2 >= beats.length ? 1 : 0;
		}

		boolean irregular = sorted[n - 1] - sorted[0] > 120 / MS;
		boolean premature = false;
		for (int i = 0; i < n; i++) {
			if (rr[i] < median * 4 / 5) {
				premature = true;
			}
		}
		if (result.PR > 0) {
			result.typeEcg = TYPE_SINUS;
		} else {
			result.typeEcg = irregular ? TYPE_NO_P_IRREGULAR : TYPE_NO_P;
		}
		int[] r = result.ecgResult;
		r[RESULT_TACHYCARDIA] = result.HR > 100 ? 1 : 0;
		r[RESULT_BRADYCARDIA] = result.HR < 60 ? 1 : 0;
		r[RESULT_IRREGULAR] = irregular ? 1 : 0;
		r[RESULT_PREMATURE] = premature ? 1 : 0;
		r[RESULT_LONG_PR] = result.PR > 200 ? 1 : 0;
		r[RESULT_SHORT_PR] = result.PR > 0 && result.PR < 120 ? 1 : 0;
		r[RESULT_WIDE_QRS] = result.QRS >= 120 ? 1 : 0;
		r[RESULT_LONG_QT] = result.QTc > 450 ? 1 : 0;
		r[RESULT_LEFT_AXIS] = result.Axis[1] < -30 ? 1 : 0;
		r[RESULT_RIGHT_AXIS] = result.Axis[1] > 90 ? 1 : 0;
		r[RESULT_LV_VOLTAGE] = result.RV5 - result.SV1 > 4000 ? 1 : 0;
	}

	/** Sum over the independent leads of the slope |x[k+1] - x[k-1]|, in mV. */
	private double velocity(double[][] x, int k) {
		double v = 0;
		for (int l : INDEPENDENT) {
			if (l < x.length) {
				v += Math.abs(x[l][k + 1] - x[l][k - 1]);
			}
		}
		return v / gain;
	}

	/**
	 * QRS positions: peaks of the lead slope integrated over 40 ms that pass 40 % of the largest
	 * peak, at least 250 ms apart.
	 */
	private int[] findBeats(int[][] lead, int frames) {
		double[][] x = new double[lead.length][];
		for (int l = 0; l < lead.length; l++) {
			x[l] = new double[frames];
			for (int f = 0; f < frames; f++) {
				x[l][f] = lead[l][f];
			}
		}
		double[] v = new double[frames];
		for (int k = 1; k < frames - 1; k++) {
			v[k] = velocity(x, k);
		}
		int half = 10;
		double[] s = new double[frames];
		double max = 0;
		for (int k = half; k < frames - half; k++) {
			for (int j = k - half; j < k + half; j++) {
				s[k] += v[j];
			}
			max = Math.max(max, s[k]);
		}
		java.util.List<Integer> list = new java.util.ArrayList<Integer>();
		double threshold = 0.4 * max;
		int k = 0;
		while (k < frames) {
			if (s[k] <= threshold || max == 0) {
				k++;
				continue;
			}
			int peak = k;
			while (k < frames && s[k] > threshold) {
				if (s[k] > s[peak]) {
					peak = k;
				}
				k++;
			}
			if (list.isEmpty() || peak - list.get(list.size() - 1) >= RATE / 4) {
				list.add(peak);
			} else if (s[peak] > s[list.get(list.size() - 1)]) {
				list.set(list.size() - 1, peak);
			}
		}
		int[] beats = new int[list.size()];
		for (int i = 0; i < beats.length; i++) {
			beats[i] = list.get(i);
		}
		return beats;
	}

	/**
	 * Measures the averaged beat, whose QRS is at PRE. limit is the last index searched for the T
	 * wave end.
	 */
	private void measure(EcgAnalyse result, double[][] avg, int rr, int limit) {
		int len = PRE + POST;
		double[] v = new double[len];
		double vmax = 0;
		for (int k = 1; k < len - 1; k++) {
			v[k] = velocity(avg, k);
			if (Math.abs(k - PRE) <= 60 / MS) {
				vmax = Math.max(vmax, v[k]);
			}
		}
		// QRS onset and end: where the slope stays below 10 % of its peak for 6 ms
		double thr = 0.1 * vmax;
		int onset = PRE;
		while (onset > 3 && !(v[onset] < thr && v[onset - 1] < thr && v[onset - 2] < thr)) {
			onset--;
		}
		int end = PRE;
		while (end < len - 4 && !(v[end] < thr && v[end + 1] < thr && v[end + 2] < thr)) {
			end++;
		}
		// the PR segment just before the QRS is the baseline
		double[] base = new double[avg.length];
		for (int l = 0; l < avg.length; l++) {
			int from = Math.max(0, onset - 5);
			for (int k = from; k <= onset; k++) {
				base[l] += avg[l][k];
			}
			base[l] /= onset - from + 1;
		}
		double[] m = new double[len];
		for (int k = 0; k < len; k++) {
			double sum = 0;
			for (int l : INDEPENDENT) {
				if (l < avg.length) {
					double d = avg[l][k] - base[l];
					sum += d * d;
				}
			}
			m[k] = Math.sqrt(sum) / gain;
		}

		// T wave: the largest deflection after the QRS, its end where the steepest descent after
		// the peak meets the baseline
		int tPeak = -1;
		for (int k = end + 40 / MS; k <= limit; k++) {
			if (tPeak < 0 || m[k] > m[tPeak]) {
				tPeak = k;
			}
		}
		int tEnd = end;
		if (tPeak > 0) {
			int steep = tPeak;
			for (int k = tPeak; k < limit; k++) {
				if (m[k] - m[k + 1] > m[steep] - m[steep + 1]) {
					steep = k;
				}
			}
			double slope = m[steep] - m[steep + 1];
			tEnd = slope > 0 ? (int) Math.round(steep + m[steep] / slope) : limit;
			tEnd = Math.min(tEnd, limit);
		}

		// P wave: the largest deflection of at least 0.05 mV in the 250 ms before the QRS and after
		// the end of the previous beat's T wave, its onset where the steepest rise before the peak
		// meets the baseline
		int pPeak = -1;
		int pFrom = Math.max(1, Math.max(onset - 250 / MS, tEnd - rr));
		for (int k = pFrom; k <= onset - 20 / MS; k++) {
			if (pPeak < 0 || m[k] > m[pPeak]) {
				pPeak = k;
			}
		}
		int pOnset = -1, pEnd = -1;
		if (pPeak > pFrom && m[pPeak] >= 0.05) {
			int steep = pPeak - 1;
			for (int k = pFrom; k < pPeak; k++) {
				if (m[k + 1] - m[k] > m[steep + 1] - m[steep]) {
					steep = k;
				}
			}
			double slope = m[steep + 1] - m[steep];
			pOnset = slope > 0 ? (int) Math.round(steep - m[steep] / slope) : pFrom;
			pOnset = Math.max(pOnset, pFrom);
			pEnd = Math.min(onset, 2 * pPeak - pOnset);
		}

		result.QRS = (end - onset) * MS;
		result.QT = (tEnd - onset) * MS;
		result.QTc = (int) Math.round(result.QT / Math.sqrt(rr * MS / 1000.0));
		result.PR = pOnset >= 0 ? (onset - pOnset) * MS : 0;
		result.Axis[0] = pOnset >= 0 ? axis(avg, base, pOnset, pEnd) : 0;
		result.Axis[1] = axis(avg, base, onset, end);
		result.Axis[2] = axis(avg, base, end, tEnd);
		double rv5 = 0, sv1 = 0;
		for (int k = onset; k <= end; k++) {
			rv5 = Math.max(rv5, avg[LEAD_V5][k] - base[LEAD_V5]);
			sv1 = Math.min(sv1, avg[LEAD_V1][k] - base[LEAD_V1]);
		}
		result.RV5 = (int) Math.round(rv5 * 1000 / gain);
		result.SV1 = (int) Math.round(sv1 * 1000 / gain);
	}

	/** Frontal axis in degrees from the net areas of leads I and aVF over [from, to). */
	private static int axis(double[][] avg, double[] base, int from, int to) {
		double i = 0, f = 0;
		for (int k = from; k < to; k++) {
			i += avg[LEAD_I][k] - base[LEAD_I];
			f += avg[LEAD_AVF][k] - base[LEAD_AVF];
		}
		return (int) Math.round(Math.toDegrees(Math.atan2(f, i)));
	}
}
