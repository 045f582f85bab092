package com.calnenex.process;

/**
 * Beat detector for one ECG lead of 12-bit samples around 2048, after Pan and Tompkins: band-pass,
 * derivative, squaring and a 150 ms moving integration, with adaptive signal and noise thresholds
 * (learnt over the first 2 s) and a search-back for missed beats.
 * <p>
 * ecgProcessing reports each beat 0.2 s after its R peak (later only after a search-back):
 * result[0] heart rate in bpm from the mean of the last 8 RR, result[1] RR in samples (&gt; 0 marks
 * the beat), result[2] samples from the R peak to the current one, result[3] R amplitude in bits
 * above the baseline before the QRS, result[4] samples from the R peak to the QRS end, result[5]
 * R-wave type (1 N, 2 V, 3 S, 4 L, 5 E as in SignalProcessorHelper.RWAVE_TYPES), result[6]
 * rhythm code (SignalProcessorHelper.RHYTHM_TYPES; 12, atrial fibrillation, is left to
 * SignalProcessorAtrialFibrillation). pos gets the R peak, QRS onset and QRS end as sample
 * numbers since creation or clear(). The first beat has no RR and is not reported.
 */
public class SignalProcessorEcg {
    private static final int VERSION = 100;
    private static final int RR_HISTORY = 8;

    private final int hz;
    private final int ringLength;
    private int[] raw;
    private long n;

    // band-pass: one-pole 5 Hz high-pass, then a 25 ms moving average
    private double hpA, hpY, lastX;
    private double[] lpRing;
    private double lpSum;
    private double bp1, bp2;
    // 150 ms moving integration of the squared derivative
    private double[] mwiRing;
    private double mwiSum;
    private double mwi1, mwi2;

    private double spki, npki, learnMax, learnSum;
    private boolean inCandidate;
    private double candVal, searchBackVal;
    private long candIdx, searchBackIdx, lastBeatIdx;

    private boolean pending;
    private long pendR, pendBase;
    private long lastR;
    private int[] rrHistory;
    private int rrCount;
    private int[] types;

    // noise: 1 s mean of |second difference| against the same measure inside the QRS
    private double hfMean, qrsD2;
    // range: min and max of each 1 s block
    private int blockMin, blockMax, blockCount, range;

    public SignalProcessorEcg(int hz) {
        this.hz = hz > 0 ? hz : 200;
        ringLength = this.hz * 4;
        clear();
    }

    public int getVersion() {
        return VERSION;
    }

    public void clear() {
        raw = new int[ringLength];
        n = 0;
        hpA = Math.exp(-2 * Math.PI * 5.0 / hz);
        hpY = 0;
        lastX = Double.NaN;
        lpRing = new double[Math.max(1, Math.round(0.025f * hz))];
        lpSum = 0;
        bp1 = bp2 = 0;
        mwiRing = new double[Math.max(1, Math.round(0.15f * hz))];
        mwiSum = 0;
        mwi1 = mwi2 = 0;
        spki = npki = learnMax = learnSum = 0;
        inCandidate = false;
        candVal = searchBackVal = 0;
        candIdx = searchBackIdx = 0;
        lastBeatIdx = -hz;
        pending = false;
        lastR = -1;
        rrHistory = new int[RR_HISTORY];
        rrCount = 0;
        types = new int[6];
        hfMean = qrsD2 = 0;
        blockMin = Integer.MAX_VALUE;
        blockMax = Integer.MIN_VALUE;
        blockCount = 0;
        range = 2;
    }

    public void ecgProcessing(short s, int[] result, int[] pos) {
        int x = s;
        result[1] = 0;
        raw[(int) (n % ringLength)] = x;
        if (Double.isNaN(lastX)) {
            lastX = x;
        }
        hpY = hpA * (hpY + x - lastX);
        lastX = x;
        int lpPos = (int) (n % lpRing.length);
        lpSum += hpY - lpRing[lpPos];
        lpRing[lpPos] = hpY;
        double bp = lpSum / lpRing.length;
        double d = bp - bp2;
        bp2 = bp1;
        bp1 = bp;
        int mwiPos = (int) (n % mwiRing.length);
        mwiSum += d * d - mwiRing[mwiPos];
        mwiRing[mwiPos] = d * d;
        double mwi = Math.max(0, mwiSum / mwiRing.length);

        if (n < 2L * hz) {
            learnMax = Math.max(learnMax, mwi);
            learnSum += mwi;
            if (n == 2L * hz - 1) {
                spki = learnMax / 3;
                npki = learnSum / (2 * hz) / 2;
            }
        } else {
            detect(mwi);
        }
        mwi2 = mwi1;
        mwi1 = mwi;

        if (pending && n - pendR >= Math.round(0.2f * hz)) {
            report(result, pos);
        }
        checkNoiseAndRange(x);
        n++;
    }

    private void detect(double mwi) {
        double th = npki + 0.25 * (spki - npki);
        int refractory = Math.round(0.25f * hz);
        if (inCandidate) {
            if (mwi > candVal) {
                candVal = mwi;
                candIdx = n;
            } else if (mwi < candVal * 0.5) {
                inCandidate = false;
                accept(candIdx, candVal, false);
            }
        } else if (mwi > th && n - lastBeatIdx > refractory) {
            inCandidate = true;
            candVal = mwi;
            candIdx = n;
        }
        // a local maximum below the threshold is noise, and the largest one is kept for search-back
        if (!inCandidate && mwi1 > mwi2 && mwi1 >= mwi && mwi1 <= th) {
            npki = 0.125 * mwi1 + 0.875 * npki;
            if (mwi1 > searchBackVal && n - 1 - lastBeatIdx > refractory) {
                searchBackVal = mwi1;
                searchBackIdx = n - 1;
            }
        }
        double rrAvg = rrAverage();
        if (!inCandidate && rrAvg > 0 && n - lastBeatIdx > 1.66 * rrAvg && searchBackVal > th * 0.5) {
            accept(searchBackIdx, searchBackVal, true);
        }
    }

    private void accept(long idx, double val, boolean searchBack) {
        spki = searchBack ? 0.25 * val + 0.75 * spki : 0.125 * val + 0.875 * spki;
        lastBeatIdx = idx;
        searchBackVal = 0;
        long start = Math.max(idx - Math.round(0.25f * hz), n - ringLength + Math.round(0.1f * hz));
        if (lastR >= 0) {
            start = Math.max(start, lastR + Math.round(0.2f * hz));
        }
        long end = Math.min(idx, n);
        if (start < 0 || start >= end) {
            return;
        }
        long baseStart = Math.max(start - Math.round(0.05f * hz), n - ringLength + 1);
        double base = 0;
        for (long i = baseStart; i < start; i++) {
            base += at(i);
        }
        base = start > baseStart ? base / (start - baseStart) : at(start);
        long r = start;
        for (long i = start; i <= end; i++) {
            if (Math.abs(at(i) - base) > Math.abs(at(r) - base)) {
                r = i;
            }
        }
        pending = true;
        pendR = r;
        pendBase = Math.round(base);
    }

    private void report(int[] result, int[] pos) {
        pending = false;
        long r = pendR;
        int amp = (int) (at(r) - pendBase);
        int maxSlope = 1;
        int qrsSpan = Math.round(0.12f * hz);
        for (long i = r - qrsSpan / 2; i <= r + qrsSpan / 2; i++) {
            maxSlope = Math.max(maxSlope, Math.abs(at(i) - at(i - 1)));
        }
        long onset = r;
        while (onset > r - qrsSpan && !isQuiet(onset, amp, maxSlope)) {
            onset--;
        }
        long offset = r;
        while (offset < Math.min(r + Math.round(0.16f * hz), n) && !isQuiet(offset, amp, maxSlope)) {
            offset++;
        }
        int d2 = 0;
        for (long i = onset; i <= offset; i++) {
            d2 = Math.max(d2, Math.abs(at(i) - 2 * at(i - 1) + at(i - 2)));
        }
        qrsD2 = qrsD2 == 0 ? d2 : 0.125 * d2 + 0.875 * qrsD2;
        if (lastR < 0) {
            lastR = r;
            return;
        }
        int rr = (int) (r - lastR);
        lastR = r;
        double avgBefore = rrAverage();
        rrHistory[rrCount % RR_HISTORY] = rr;
        rrCount++;
        double avg = rrAverage();

        boolean premature = avgBefore > 0 && rr < 0.8 * avgBefore;
        boolean wide = offset - onset > 0.12 * hz;
        int type;
        if (wide) {
            type = premature ? 2 : 4;
        } else if (premature) {
            type = 3;
        } else if (avgBefore > 0 && rr > 1.6 * avgBefore) {
            type = 5;
        } else {
            type = 1;
        }
        System.arraycopy(types, 0, types, 1, types.length - 1);
        types[0] = type;
        int hr = (int) Math.round(60.0 * hz / avg);

        result[0] = hr;
        result[1] = rr;
        result[2] = (int) (n - r);
        result[3] = amp;
        result[4] = (int) (offset - r);
        result[5] = type;
        result[6] = rhythm(rr, hr);
        pos[0] = (int) r;
        pos[1] = (int) onset;
        pos[2] = (int) offset;
    }

    /**
     * Close to the baseline and flat compared with the steepest part of the QRS.
     */
    private boolean isQuiet(long i, int amp, int maxSlope) {
        return Math.abs(at(i) - pendBase) < 0.25 * Math.abs(amp) + 1
                && Math.abs(at(i) - at(i - 1)) < 0.1 * maxSlope + 1;
    }

    private int rhythm(int rr, int hr) {
        int run = ectopicRun(2);
        if (run > 0) {
            return run;
        }
        run = ectopicRun(3);
        if (run > 0) {
            return run + 5;
        }
        if (rr > 2 * hz) {
            return 11;
        }
        if (rrCount >= RR_HISTORY) {
            int min = Integer.MAX_VALUE, max = 0;
            double sumSq = 0;
            for (int i = 0; i < RR_HISTORY; i++) {
                min = Math.min(min, rrHistory[i]);
                max = Math.max(max, rrHistory[i]);
                int diff = rrHistory[i] - rrHistory[(i + RR_HISTORY - 1) % RR_HISTORY];
                sumSq += diff * diff;
            }
            // gradual changes over 0.16 s or more: sinus arrhythmia, not the beat-to-beat chaos of AF
            if (max - min > 0.16 * hz && Math.sqrt(sumSq / RR_HISTORY) < 0.1 * rrAverage()) {
                return 14;
            }
        }
        if (hr > 100) {
            return 15;
        }
        if (hr < 60) {
            return 16;
        }
        return 0;
    }

    /**
     * Pattern of the given ectopic type in the latest beats: 1 single, 2 pair, 3 run of three or
     * more, 4 bigeminy, 5 trigeminy (ventricular codes; supraventricular ones are 5 higher), 0 none.
     */
    private int ectopicRun(int type) {
        if (types[0] != type) {
            return 0;
        }
        if (types[1] == type) {
            return types[2] == type ? 3 : 2;
        }
        if (types[2] == type && types[4] == type && types[3] != type) {
            return 4;
        }
        if (types[2] != type && types[3] == type && types[4] != type && types[5] != type) {
            return 5;
        }
        return 1;
    }

    private double rrAverage() {
        int count = Math.min(rrCount, RR_HISTORY);
        if (count == 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < count; i++) {
            sum += rrHistory[i];
        }
        return sum / count;
    }

    private int at(long i) {
        if (i < 0 || i < n - ringLength + 1 || i > n) {
            i = Math.max(0, Math.max(n - ringLength + 1, Math.min(i, n)));
        }
        return raw[(int) (i % ringLength)];
    }

    private void checkNoiseAndRange(int x) {
        if (n >= 2) {
            int d2 = Math.abs(x - 2 * at(n - 1) + at(n - 2));
            hfMean += (d2 - hfMean) / hz;
        }
        blockMin = Math.min(blockMin, x);
        blockMax = Math.max(blockMax, x);
        if (++blockCount >= hz) {
            if (blockMax >= 4095 || blockMin <= 0) {
                range = 1;
            } else if (blockMax - blockMin < 8) {
                range = 2;
            } else {
                range = 0;
            }
            blockMin = Integer.MAX_VALUE;
            blockMax = Integer.MIN_VALUE;
            blockCount = 0;
        }
    }

    /**
     * 1 when the high-frequency content outside the QRS is above a fifth of that inside it, 0
     * otherwise and before the first beat.
     */
    public int noisePrecessing() {
        return qrsD2 > 0 && hfMean > 0.2 * qrsD2 ? 1 : 0;
    }

    /**
     * 0 in range, 1 clipped at the 12-bit limits, 2 flat (no signal, as before the first second).
     */
    public int getrange() {
        return range;
    }
}
