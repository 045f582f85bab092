/*
 * Replacement for libTestCallEcg.so, the native filter and beat-analysis library that
 * test.com.TestCallEcgActivity declares (not shipped with the project). Written from its Java
 * callers (TestCallEcg, DataWriter): every call takes one sample frame (one value per lead) and
 * keeps its state per lead.
 *
 * - ECG_init(fs): sampling rate; resets filters and analysis.  ECG_Filter_init(q): notch quality
 *   factor 10*q; resets the filter states.  ECG_Ana_init(): resets the analysis.
 * - ECG_Lp_25/35/40Hz_Filter: 2nd-order Butterworth low-pass; ECG_Sink_Filter: 50 Hz notch;
 *   ECG_Filter_Notch_60Hz: 60 Hz notch (RBJ biquads). A corner at or above fs/2 passes the frame
 *   through unchanged.
 * - ECG_main_proc(frame of 3 leads, 12-bit around 2048): Pan-Tompkins beat detection on lead II
 *   (index 1). R_FLAG is set at the frame fs/5 + 11 samples after the R peak, so that
 *   TestCallEcg's count minus its offset (fs/5 + 12) is the R peak's sample index. The other slots
 *   follow TestCallEcg's index constants: HR (bpm), RR and intervals in samples, P/Q/R/S/T tops,
 *   ST value and baseline as sample values, R type (1 N, 2 V, 3 S, 4 L, 5 E) and rhythm code
 *   (TestCallEcg.rhythmTypeNames). The T wave is looked for only up to the reporting frame.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define MAX_LEADS 12
#define RING 8192
#define OUT_LEN 25

enum { R_FLAG = 0, HR = 1, RR_INTV = 2, R_TYPE = 3, R_POS = 4, ST_LEVEL_F = 5, R_AMPLITUDE = 6, R_TOP = 7,
       ST_VAL = 8, WAVE_LONG_COUNT = 9, BASE = 10, P_TOP = 11, Q_TOP = 12, S_TOP = 13, T_TOP = 14,
       PR_INTV = 15, QR_INTV = 16, RS_INTV = 17, RT_INTV = 18, PLR_INTV = 19, QLR_INTV = 20,
       RSR_INTV = 21, RTR_INTV = 22, QRS_INTV = 23, ECG_RHYTHM_TYPE = 24 };

typedef struct { double b0, b1, b2, a1, a2; int off; } Coef;
typedef struct { double x1, x2, y1, y2; int primed; } State;

enum { LP25, LP35, LP40, NOTCH50, NOTCH60, FILTERS };
static const double corner[FILTERS] = { 25, 35, 40, 50, 60 };

static int fs = 200;
static int q = 2;
static Coef coef[FILTERS];
static State state[FILTERS][MAX_LEADS];

static void make_coef(void) {
    for (int f = 0; f < FILTERS; f++) {
        Coef *c = &coef[f];
        c->off = corner[f] >= fs / 2.0;
        if (c->off) continue;
        double w = 2 * M_PI * corner[f] / fs, cw = cos(w);
        double alpha = sin(w) / (2 * (f >= NOTCH50 ? 10.0 * (q > 0 ? q : 1) : M_SQRT1_2));
        double a0 = 1 + alpha;
        if (f >= NOTCH50) {
            c->b0 = 1 / a0; c->b1 = -2 * cw / a0; c->b2 = 1 / a0;
        } else {
            c->b0 = (1 - cw) / 2 / a0; c->b1 = (1 - cw) / a0; c->b2 = (1 - cw) / 2 / a0;
        }
        c->a1 = -2 * cw / a0;
        c->a2 = (1 - alpha) / a0;
    }
    memset(state, 0, sizeof(state));
}

static jshortArray run_filter(JNIEnv *env, jshortArray in, int f) {
    jsize len = (*env)->GetArrayLength(env, in);
    jshortArray out = (*env)->NewShortArray(env, len);
    if (out == NULL) return NULL;
    jshort buf[MAX_LEADS];
    jshort *data = (*env)->GetShortArrayElements(env, in, NULL);
    jsize n = len < MAX_LEADS ? len : MAX_LEADS;
    for (jsize i = 0; i < n; i++) {
        Coef *c = &coef[f];
        State *s = &state[f][i];
        double x = data[i];
        if (c->off) { buf[i] = data[i]; continue; }
        if (!s->primed) {           /* start at the steady state of the first value: no step */
            s->x1 = s->x2 = s->y1 = s->y2 = x;
            s->primed = 1;
        }
        double y = c->b0 * x + c->b1 * s->x1 + c->b2 * s->x2 - c->a1 * s->y1 - c->a2 * s->y2;
        s->x2 = s->x1; s->x1 = x; s->y2 = s->y1; s->y1 = y;
        y = y < -32768 ? -32768 : (y > 32767 ? 32767 : y);
        buf[i] = (jshort) lround(y);
    }
    (*env)->SetShortArrayRegion(env, out, 0, n, buf);
    if (len > n) (*env)->SetShortArrayRegion(env, out, n, len - n, data + n);
    (*env)->ReleaseShortArrayElements(env, in, data, JNI_ABORT);
    return out;
}

/* ---------------------------------------------------------------- analysis */

static struct {
    int raw[RING];
    long n;
    double hpA, hpY, lastX, lp[64], lpSum, bp1, bp2, mwi[256], mwiSum, mwi1, mwi2;
    int lpLen, mwiLen;
    double spki, npki, learnMax, learnSum, candVal, sbVal;
    int inCand, pending;
    long candIdx, sbIdx, lastBeatIdx, pendR, lastR;
    double pendBase;
    int rr[8], rrCount, types[6], beats;
} a;

static void ana_init(void) {
    memset(&a, 0, sizeof(a));
    a.hpA = exp(-2 * M_PI * 5.0 / fs);
    a.lastX = NAN;
    a.lpLen = (int) lround(0.025 * fs); if (a.lpLen < 1) a.lpLen = 1; if (a.lpLen > 64) a.lpLen = 64;
    a.mwiLen = (int) lround(0.15 * fs); if (a.mwiLen < 1) a.mwiLen = 1; if (a.mwiLen > 256) a.mwiLen = 256;
    a.lastBeatIdx = -fs;
    a.lastR = -1;
}

static int at(long i) {
    if (i > a.n) i = a.n;
    if (i < a.n - RING + 1) i = a.n - RING + 1;
    if (i < 0) i = 0;
    return a.raw[i % RING];
}

static double rr_avg(void) {
    int c = a.rrCount < 8 ? a.rrCount : 8;
    double s = 0;
    for (int i = 0; i < c; i++) s += a.rr[i];
    return c ? s / c : 0;
}

static void accept(long idx, double val, int searchBack) {
    a.spki = searchBack ? 0.25 * val + 0.75 * a.spki : 0.125 * val + 0.875 * a.spki;
    a.lastBeatIdx = idx;
    a.sbVal = 0;
    long start = idx - lround(0.25 * fs);
    if (a.lastR >= 0 && start < a.lastR + lround(0.2 * fs)) start = a.lastR + lround(0.2 * fs);
    if (start < a.n - RING + fs) start = a.n - RING + fs;
    if (start < 1 || start >= idx) return;
    long b0 = start - lround(0.05 * fs);
    double base = 0;
    for (long i = b0; i < start; i++) base += at(i);
    base /= (start - b0 > 0 ? start - b0 : 1);
    long r = start;
    for (long i = start; i <= idx; i++)
        if (fabs(at(i) - base) > fabs(at(r) - base)) r = i;
    a.pending = 1;
    a.pendR = r;
    a.pendBase = base;
}

static int quiet(long i, double amp, int maxSlope) {
    return fabs(at(i) - a.pendBase) < 0.25 * fabs(amp) + 1 && abs(at(i) - at(i - 1)) < 0.1 * maxSlope + 1;
}

static int ectopic_run(int t) {
    int *ty = a.types;
    if (ty[0] != t) return 0;
    if (ty[1] == t) return ty[2] == t ? 3 : 2;
    if (ty[2] == t && ty[3] != t && ty[4] == t) return 4;
    if (ty[2] != t && ty[3] == t && ty[4] != t && ty[5] != t) return 5;
    return 1;
}

static void report(jshort *out) {
    long r = a.pendR, now = a.n;
    double base = a.pendBase, amp = at(r) - base;
    int span = (int) lround(0.12 * fs), maxSlope = 1;
    a.pending = 0;
    for (long i = r - span / 2; i <= r + span / 2; i++) {
        int s = abs(at(i) - at(i - 1));
        if (s > maxSlope) maxSlope = s;
    }
    long on = r, off = r;
    while (on > r - span && !quiet(on, amp, maxSlope)) on--;
    while (off < r + lround(0.16 * fs) && off < now && !quiet(off, amp, maxSlope)) off++;
    if (a.lastR < 0) { a.lastR = r; return; }
    int rr = (int) (r - a.lastR);
    a.lastR = r;
    double before = rr_avg();
    a.rr[a.rrCount % 8] = rr;
    a.rrCount++;
    int hr = (int) lround(60.0 * fs / rr_avg());
    int premature = before > 0 && rr < 0.8 * before, wide = off - on > 0.12 * fs;
    int type = wide ? (premature ? 2 : 4) : premature ? 3 : (before > 0 && rr > 1.6 * before) ? 5 : 1;
    memmove(a.types + 1, a.types, 5 * sizeof(int));
    a.types[0] = type;
    int rhythm = ectopic_run(2);
    if (!rhythm && (rhythm = ectopic_run(3))) rhythm += 5;
    if (!rhythm) rhythm = rr > 2 * fs ? 11 : hr > 100 ? 15 : hr < 60 ? 16 : 0;

    long qi = on, si = r, pi = on, ti = off;
    for (long i = on; i <= r; i++) if (at(i) < at(qi)) qi = i;
    for (long i = r; i <= off; i++) if (at(i) < at(si)) si = i;
    for (long i = on - lround(0.25 * fs); i <= on - lround(0.04 * fs); i++)
        if (fabs(at(i) - base) > fabs(at(pi) - base) || pi == on) pi = i;
    long pStart = pi;
    while (pStart > pi - lround(0.08 * fs) && fabs(at(pStart) - base) >= 0.3 * fabs(at(pi) - base)) pStart--;
    long tFrom = off + lround(0.06 * fs);
    ti = tFrom < now ? tFrom : now;
    for (long i = tFrom; i <= now && i <= r + lround(0.45 * fs); i++)
        if (fabs(at(i) - base) > fabs(at(ti) - base)) ti = i;
    long tEnd = ti;
    while (tEnd < now && fabs(at(tEnd) - base) >= 0.3 * fabs(at(ti) - base)) tEnd++;
    long j60 = off + lround(0.06 * fs) < now ? off + lround(0.06 * fs) : now;

    out[R_FLAG] = 1;
    out[HR] = (jshort) hr;
    out[RR_INTV] = (jshort) rr;
    out[R_TYPE] = (jshort) type;
    out[R_POS] = (jshort) (now - r);
    out[ST_LEVEL_F] = (jshort) lround(at(j60) - base);
    out[R_AMPLITUDE] = (jshort) at(r);
    out[R_TOP] = (jshort) at(r);
    out[ST_VAL] = (jshort) at(j60);
    out[WAVE_LONG_COUNT] = (jshort) (++a.beats & 0x7fff);
    out[BASE] = (jshort) lround(base);
    out[P_TOP] = (jshort) at(pi);
    out[Q_TOP] = (jshort) at(qi);
    out[S_TOP] = (jshort) at(si);
    out[T_TOP] = (jshort) at(ti);
    out[PR_INTV] = (jshort) (r - pi);
    out[QR_INTV] = (jshort) (r - qi);
    out[RS_INTV] = (jshort) (si - r);
    out[RT_INTV] = (jshort) (ti - r);
    out[PLR_INTV] = (jshort) (r - pStart);
    out[QLR_INTV] = (jshort) (r - on);
    out[RSR_INTV] = (jshort) (off - r);
    out[RTR_INTV] = (jshort) (tEnd - r);
    out[QRS_INTV] = (jshort) (off - on);
    out[ECG_RHYTHM_TYPE] = (jshort) rhythm;
}

static void analyse(int x, jshort *out) {
    a.raw[a.n % RING] = x;
    if (isnan(a.lastX)) a.lastX = x;
    a.hpY = a.hpA * (a.hpY + x - a.lastX);
    a.lastX = x;
    int lp = (int) (a.n % a.lpLen);
    a.lpSum += a.hpY - a.lp[lp];
    a.lp[lp] = a.hpY;
    double bp = a.lpSum / a.lpLen, d = bp - a.bp2;
    a.bp2 = a.bp1; a.bp1 = bp;
    int mp = (int) (a.n % a.mwiLen);
    a.mwiSum += d * d - a.mwi[mp];
    a.mwi[mp] = d * d;
    double mwi = a.mwiSum > 0 ? a.mwiSum / a.mwiLen : 0;

    if (a.n < 2L * fs) {
        if (mwi > a.learnMax) a.learnMax = mwi;
        a.learnSum += mwi;
        if (a.n == 2L * fs - 1) { a.spki = a.learnMax / 3; a.npki = a.learnSum / (2 * fs) / 2; }
    } else {
        double th = a.npki + 0.25 * (a.spki - a.npki);
        long refr = lround(0.25 * fs);
        if (a.inCand) {
            if (mwi > a.candVal) { a.candVal = mwi; a.candIdx = a.n; }
            else if (mwi < a.candVal * 0.5) { a.inCand = 0; accept(a.candIdx, a.candVal, 0); }
        } else if (mwi > th && a.n - a.lastBeatIdx > refr) {
            a.inCand = 1; a.candVal = mwi; a.candIdx = a.n;
        }
        if (!a.inCand && a.mwi1 > a.mwi2 && a.mwi1 >= mwi && a.mwi1 <= th) {
            a.npki = 0.125 * a.mwi1 + 0.875 * a.npki;
            if (a.mwi1 > a.sbVal && a.n - 1 - a.lastBeatIdx > refr) { a.sbVal = a.mwi1; a.sbIdx = a.n - 1; }
        }
        double avg = rr_avg();
        if (!a.inCand && avg > 0 && a.n - a.lastBeatIdx > 1.66 * avg && a.sbVal > th * 0.5)
            accept(a.sbIdx, a.sbVal, 1);
    }
    a.mwi2 = a.mwi1; a.mwi1 = mwi;
    if (a.pending && a.n - a.pendR >= fs / 5 + 11) report(out);
    a.n++;
}

/* ---------------------------------------------------------------- JNI */

#define JNI(name) JNICALL Java_test_com_TestCallEcgActivity_##name

JNIEXPORT void JNI(ECG_1Filter_1init)(JNIEnv *env, jclass cls, jint qv) {
    q = qv;
    make_coef();
}

JNIEXPORT jshortArray JNI(ECG_1Lp_125Hz_1Filter)(JNIEnv *env, jclass cls, jshortArray d) { return run_filter(env, d, LP25); }
JNIEXPORT jshortArray JNI(ECG_1Lp_135Hz_1Filter)(JNIEnv *env, jclass cls, jshortArray d) { return run_filter(env, d, LP35); }
JNIEXPORT jshortArray JNI(ECG_1Lp_140Hz_1Filter)(JNIEnv *env, jclass cls, jshortArray d) { return run_filter(env, d, LP40); }
JNIEXPORT jshortArray JNI(ECG_1Sink_1Filter)(JNIEnv *env, jclass cls, jshortArray d) { return run_filter(env, d, NOTCH50); }
JNIEXPORT jshortArray JNI(ECG_1Filter_1Notch_160Hz)(JNIEnv *env, jclass cls, jshortArray d) { return run_filter(env, d, NOTCH60); }

JNIEXPORT void JNI(ECG_1init)(JNIEnv *env, jclass cls, jint rate) {
    fs = rate > 0 ? rate : 200;
    make_coef();
    ana_init();
}

JNIEXPORT void JNI(ECG_1Ana_1init)(JNIEnv *env, jclass cls) {
    ana_init();
}

JNIEXPORT jshortArray JNI(ECG_1main_1proc)(JNIEnv *env, jclass cls, jshortArray frame) {
    jshort out[OUT_LEN];
    memset(out, 0, sizeof(out));
    if (a.lpLen == 0) ana_init();
    jsize len = (*env)->GetArrayLength(env, frame);
    if (len > 0) {
        jshort lead;
        (*env)->GetShortArrayRegion(env, frame, len > 1 ? 1 : 0, 1, &lead);
        analyse(lead, out);
    }
    jshortArray result = (*env)->NewShortArray(env, OUT_LEN);
    if (result != NULL) (*env)->SetShortArrayRegion(env, result, 0, OUT_LEN, out);
    return result;
}
