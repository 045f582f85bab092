/*
 * Feeds raw ECG and accelerometer samples one at a time through a set of processing objects and
 * forwards their results to a single SignalProcessorOutput. The sample-rate and body-parameter
 * setters rebuild the processors, calling clear on each old one first, and the constructor applies
 * defaults through them. A sample that completes a beat has its heart rate corrected (using the
 * latest activity value when an accelerometer rate is set), is tagged for atrial fibrillation, is
 * reported, and is passed as RR timing to an optional HRV thread. Noise and range states are
 * reported only when they change, and clear releases every processor until the setters run again.
 */
package com.calnenex.process;

public class SignalProcessorHelper implements SignalProcessorController {
    private SignalProcessorEcg mSignalProcessorEcg;
    private SignalProcessorMotion mSignalProcessorMotion;
    private SignalProcessorBaseLine mSignalProcessorBaseLine;
    private SignalProcessorHeartRate mSignalProcessorHeartRate;
    private SignalProcessorHrv mSignalProcessorHrv;
    private SignalProcessorAtrialFibrillation mSignalProcessorAtrialFibrillation;
    private HrvThread mHrvThread;
    private SignalProcessorOutput mSignalProcessorOutput;

    private int accAge, accHeight, accWeight;
    /**
     * Set through setAtfth and read back by its getters, defaulting to 6 and 5; this class hands
     * them to no processor.
     */
    private int atfths = 6, atfr = 5;
    /**
     * countEcg is the index of the ECG sample being processed and rises on every addEcgData call,
     * even with no ECG processor; countAcc does the same for addAccData.
     */
    private long countEcg = 0;
    private long countAcc = 0;
    private int ecgSampleHz = 0;
    private float perEcgSampleMs = 0;
    private int accSampleHz = 0;
    private float perAccSampleMs = 0;
    private int Threshoid = 0;
    /**
     * Holds the latest accelerometer result's index 0, truncated to int; fed to motionhr while
     * accSampleHz is above zero, and reset to 0 when a positive accelerometer rate is set.
     */
    private int copyActivity = 0;

    private int currentHeartRate = 0;
    private int inputHeartRate = 0;

    public static final int SIGNAL_PROCESSOR_HEARTRATE_LENGTH = 7;
    public static final int SIGNAL_PROCESSOR_ACTIVITY_LENGTH = 6;
    public static final int SIGNAL_PROCESSOR_AT_POSITION_LENGTH = 3;
    public static final int BASE_LINE_DELAY_NUM = 100;
    public static final int BASE_LINE_OFFSET_NUM = 200;

    static final String[] RHYTHM_TYPES = {
            "不是联律", //0
            "单发室早", //1
            "室早成对", //2
            "室速", //3
            "室性二联律", //4
            "室性三联律", //5
            "单发室上早", //6
            "室上早成对", //7
            "室上速", //8
            "室上性二联律", //9
            "室上性三联律", //10
            "停搏", //11
            "房颤", //12
            "室颤", //13
            "心律不齐", //14
            "心动过速", //15
            "心动过缓" //16
    };

    static final String[] RWAVE_TYPES = {
            "",
            "N",
            "V",
            "S",
            "L",
            "E",
            "T",
            "U"
    };

    public void setAtfth(int ths, int r) {
        this.atfths = ths;
        this.atfr = r;
    }

    public int getAtfths() {
        return this.atfths;
    }

    public int getAtfr() {
        return this.atfr;
    }

    public SignalProcessorHelper() {
        initLib();
    }

    public void startHrvThread() {
        // Stopping first leaves at most one thread; its results come back through mHrvCallback.
        stopHrvThread();
        mHrvThread = new HrvThread(mHrvCallback);
        mHrvThread.startHrvThread();
        if (mSignalProcessorHrv == null) {
            mSignalProcessorHrv = new SignalProcessorHrv();
        }
    }

    public void stopHrvThread() {
        if (mHrvThread != null) {
            mHrvThread.stopHrvThread();
            mHrvThread = null;
        }
        if (mSignalProcessorHrv != null) {
            mSignalProcessorHrv.clear();
        }
    }

    private void initLib() {
        // Defaults are height 175, weight 60, age 60 and ECG at 200 Hz; an accelerometer rate of 0
        // makes checkHeartRate use newhr rather than motionhr.
        setAccParam(175, 60, 60);
        setEcgSample(200);
        setAccSample(0);
    }

    private void clearLib() {
        stopHrvThread();
        if (mSignalProcessorEcg != null) {
            mSignalProcessorEcg.clear();
            mSignalProcessorEcg = null;
        }
        if (mSignalProcessorMotion != null) {
            mSignalProcessorMotion.clear();
            mSignalProcessorMotion = null;
        }
        if (mSignalProcessorBaseLine != null) {
            mSignalProcessorBaseLine.clear();
            mSignalProcessorBaseLine = null;
        }
        if (mSignalProcessorHeartRate != null) {
            mSignalProcessorHeartRate.clear();
            mSignalProcessorHeartRate = null;
        }
        if (mSignalProcessorHrv != null) {
            mSignalProcessorHrv.clear();
            mSignalProcessorHrv = null;
        }
        if (mSignalProcessorAtrialFibrillation != null) {
            mSignalProcessorAtrialFibrillation.clear();
            mSignalProcessorAtrialFibrillation = null;
        }
        // Reset so the next sample reports its noise state even if it is unchanged.
        lastNoiseState = -1;
    }

    @Override
    public void setAccSample(int hz) {
        this.accSampleHz = hz;
        // A rate of zero or less keeps the previous per-sample period but still rebuilds the
        // motion object with that rate.
        if (accSampleHz > 0) {
            perAccSampleMs = 1000f / accSampleHz;
            copyActivity = 0;
        }
        if (mSignalProcessorMotion != null) {
            mSignalProcessorMotion.clear();
        }
        mSignalProcessorMotion = new SignalProcessorMotion(accSampleHz, accHeight, accWeight, accAge);
    }

    @Override
    public void setAccParam(int height, int weight, int age) {
        this.accHeight = height;
        this.accWeight = weight;
        this.accAge = age;
        if (mSignalProcessorMotion != null) {
            mSignalProcessorMotion.clear();
        }
        mSignalProcessorMotion = new SignalProcessorMotion(accSampleHz, accHeight, accWeight, accAge);
    }

    @Override
    public void setEcgSample(int hz) {
        ecgSampleHz = hz;

        // A non-positive rate keeps the old period and heart-rate state, yet the four ECG-side
        // processors are rebuilt anyway; at 200 Hz the period is 5 ms.
        if (ecgSampleHz > 0) {
            perEcgSampleMs = 1000f / ecgSampleHz;
            currentHeartRate = 0;
            inputHeartRate = 0;
        }
        if (mSignalProcessorEcg != null) {
            mSignalProcessorEcg.clear();
        }
        mSignalProcessorEcg = new SignalProcessorEcg(ecgSampleHz);
        if (mSignalProcessorBaseLine != null) {
            mSignalProcessorBaseLine.clear();
        }
        mSignalProcessorBaseLine = new SignalProcessorBaseLine(ecgSampleHz);
        if (mSignalProcessorHeartRate != null) {
            mSignalProcessorHeartRate.clear();
        }
        mSignalProcessorHeartRate = new SignalProcessorHeartRate();

        if (mSignalProcessorAtrialFibrillation != null) {
            mSignalProcessorAtrialFibrillation.clear();
        }
        mSignalProcessorAtrialFibrillation = new SignalProcessorAtrialFibrillation(ecgSampleHz);
    }

    @Override
    public void setThreshoid(int th) {
        Threshoid = th;
    }

    @Override
    public void clear() {
        clearLib();
    }

    @Override
    public int getVersion() {
        return (mSignalProcessorEcg != null) ? mSignalProcessorEcg.getVersion() : 0;
    }

    @Override
    public void setOutput(SignalProcessorOutput output) {
        mSignalProcessorOutput = output;
    }

    @Override
    public void addAccData(short x, short y, short z) {
        if (mSignalProcessorMotion != null) {
            double[] accResult = new double[SIGNAL_PROCESSOR_ACTIVITY_LENGTH];
            mSignalProcessorMotion.accProcessing(x, y, z, accResult);
            copyActivity = (int)accResult[0];
            if (mSignalProcessorOutput != null) {
                mSignalProcessorOutput.accCallback(countAcc, accResult);
            }
        }
        // Counted even when no motion object exists, so the count matches the number of samples
        // offered.
        countAcc++;
    }

    @Override
    public void addEcgData(short s) {
        int[] enginPam = null;
        int[] ecgResult = null;
        boolean pacerFlag = false;
        int wave = 0;

        if (mSignalProcessorEcg != null) {
            ecgResult = new int[SIGNAL_PROCESSOR_HEARTRATE_LENGTH];
            enginPam = new int[SIGNAL_PROCESSOR_AT_POSITION_LENGTH];
            // ecgProcessing fills ecgResult: index 1 above zero marks a completed beat and gives
            // its RR length in samples, index 0 is the raw rate, index 2 is the R-peak lag in
            // samples, index 5 is passed on as the wave value, and index 6 is the rhythm index
            // into RHYTHM_TYPES.
            mSignalProcessorEcg.ecgProcessing(s, ecgResult, enginPam);

            pacerFlag = (ecgResult[1] > 0);
            wave = pacerFlag?ecgResult[5]:0;

            // Runs on every sample, beat or not; the flag and the wave it receives are nonzero
            // only on a beat sample.
            int afib = 0;
            if (mSignalProcessorAtrialFibrillation != null) {
                afib = mSignalProcessorAtrialFibrillation.atrialFibrillation(s, pacerFlag?1:0, wave);
            }

            if (ecgResult[1] > 0) {
                inputHeartRate = ecgResult[0];
                // The raw rate is corrected with the current noise flag and written back to
                // ecgResult[0], so callbacks see the corrected value.
                currentHeartRate = checkHeartRate(inputHeartRate, noisePrecessing());

                ecgResult[0] = currentHeartRate;

                // afib >= 4 and afib == 2 mark the beat with rhythm 12 unless a rhythm is already set
                int[] afib_ecgResult = new int[3];
                // afib_ecgResult stays all zero when afib is 0 or 1; code 1 also carries the raw
                // value in slot 1, so afib 5 gives {1, 5, 0}.
                if (afib >= 4) {
                    afib_ecgResult[0] = 1;
                    afib_ecgResult[1] = afib;

                    ecgResult[6] = ecgResult[6]==0?12:ecgResult[6];
                }
                else  if (afib == 2){
                    afib_ecgResult[0] = 2;

                    ecgResult[6] = ecgResult[6]==0?12:ecgResult[6];
                }
                else  if (afib == 3){
                    afib_ecgResult[0] = 3;
                }


                // rrtime is the time of the R peak in ms: it lies ecgResult[2] samples before this
                // sample, whose index countEcg still is. waveTimeMs is the RR interval of
                // ecgResult[1] samples in ms; at 200 Hz, 160 samples give 800 ms.
                long rrtime = (long) ((countEcg - ecgResult[2]) * perEcgSampleMs);
                long waveTimeMs = (long)(ecgResult[1]*perEcgSampleMs);
                if (mSignalProcessorOutput != null) {
                    // Both calls use countEcg before the increment below, so the count names the
                    // sample that completed the beat.
                    mSignalProcessorOutput.ecgCallback(countEcg, ecgResult, afib_ecgResult);
                }
                if (mHrvThread != null) {
                    mHrvThread.addRRtimeMs(waveTimeMs, rrtime);
                }
            }
        }
        countEcg++;
        // These run after the increment, so their callbacks carry countEcg already advanced past
        // this sample.
        checkNoise();
        checkRange();
    }

    private int lastNoiseState = -1;

    private void checkNoise() {
        int noiseResult = noisePrecessing();
        // A lastNoiseState of -1 forces a report after construction or clear; after that, only a
        // change in the flag triggers one.
        boolean noise = (lastNoiseState == -1 || lastNoiseState != noiseResult);
        if (noise) {
            if (mSignalProcessorOutput != null) {
                mSignalProcessorOutput.noiseCallback(countEcg, noiseResult);
            }
            lastNoiseState = noiseResult;
        }
    }

    private int lastRangeState = -1;

    private void checkRange() {
        int rangeResult = getrange();
        // As in checkNoise, the first call always reports; clear does not reset lastRangeState, so
        // after clear a report appears only if the range differs.
        boolean range = (lastRangeState == -1 || lastRangeState != rangeResult);
        if (range) {
            if (mSignalProcessorOutput != null) {
                mSignalProcessorOutput.rangeCallback(countEcg, rangeResult);
            }
            lastRangeState = rangeResult;
        }
    }

    /**
     * Forwards HRV results to whichever output is set at the moment they arrive.
     */
    private HrvThread.HrvCallback mHrvCallback = new HrvThread.HrvCallback() {

        @Override
        public void hrvCallback(long time, double[] hrv) {
            if (mSignalProcessorOutput != null) {
                mSignalProcessorOutput.hrvCallback(time, hrv);
            }
        }
    };

    private int checkHeartRate(int HR, int MF) {
        if (mSignalProcessorHeartRate != null) {
            // With an accelerometer rate set, the latest activity value takes part in the
            // correction; without a heart-rate processor the rate becomes 0.
            if(accSampleHz>0)
            {
                return mSignalProcessorHeartRate.motionhr(HR, MF, copyActivity);
            }
            else
            {
                return mSignalProcessorHeartRate.newhr(HR, MF);
            }
        }
        return 0;
    }

    public int deletBastline(int BLength, int[] baseLineData) {
        if (mSignalProcessorBaseLine != null) {
            return mSignalProcessorBaseLine.deletBastline(BLength, baseLineData);
        }
        // -1 signals that no baseline processor exists, as after clear.
        return -1;
    }

    public int noisePrecessing() {
        int noiseFlag = 0;
        if (mSignalProcessorEcg != null) {
            noiseFlag = mSignalProcessorEcg.noisePrecessing();
        }
        return noiseFlag;
    }

    public int getrange() {
        // 2 is returned when no ECG processor exists, just as noisePrecessing returns 0.
        int rangeResult = 2;
        if (mSignalProcessorEcg != null) {
            rangeResult = mSignalProcessorEcg.getrange();
        }
        return rangeResult;
    }

    public static String getRhythmType(int type) {
        // The assert only runs with assertions enabled; otherwise an index outside 0..16 throws
        // ArrayIndexOutOfBoundsException.
        assert (type >= 0 && type <= 16);

        return RHYTHM_TYPES[type];
    }

    public static String getRwaveType(int type) {
        // Index 0 maps to an empty string; out-of-range indexes behave as in getRhythmType.
        assert (type >= 0 && type <= 7);

        return RWAVE_TYPES[type];
    }
}
