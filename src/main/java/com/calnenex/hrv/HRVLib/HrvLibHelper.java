/*
 * Computes heart-rate-variability figures from a series of NN intervals given in seconds, for the
 * HrvLibInterface contract. hrvResultInputNN filters the intervals with RrCalculate and builds the
 * library's RRData from them. It runs that data through the library manipulators into a power
 * spectrum, then integrates the spectrum over three frequency bands with a trapezoid rule.
 * Time-domain values come partly from the library calculators and partly from RrCalculate.
 * hrvSummaryInputNN wraps that result with heart-rate extremes from HrCalculator, and the class
 * keeps no state between calls.
 */
package com.calnenex.hrv.HRVLib;

import com.calnenex.hrv.HrCalculator;
import com.calnenex.hrv.HrvLibInterface;
import com.calnenex.hrv.HrvResult;
import com.calnenex.hrv.HrvSummary;
import com.calnenex.hrv.RrCalculate;

import hrv.RRData;
import hrv.calc.manipulator.HRVCutToPowerTwoDataManipulator;
import hrv.calc.manipulator.HRVMultiDataManipulator;
import hrv.calc.manipulator.HRVSplineInterpolator;
import hrv.calc.manipulator.HRVSubstractMeanManipulator;
import hrv.calc.parameter.NN50Calculator;
import hrv.calc.parameter.PNN50Calculator;
import hrv.calc.parameter.RMSSDCalculator;
import hrv.calc.parameter.SDSDCalculator;
import hrv.calc.psd.PowerSpectrum;
import hrv.calc.psd.StandardPowerSpectralDensityEstimator;

import units.TimeUnit;

public class HrvLibHelper implements HrvLibInterface {

    @Override
    public HrvResult hrvResultInputNN(double[] nn) {
        // The library calculators work in seconds, so their results are scaled by this factor
        // (band powers, in s*s, by its square). mean and sdnn come from RrCalculate already in ms
        // and are not scaled, and pnn50 is a ratio.
        double inSec = 1000f;

        // Intervals not strictly between 0 and 3 s are replaced by neighbour values in a new
        // array, so the caller's array is left unchanged and every later step sees the filtered
        // copy.
        nn = RrCalculate.rrDataFilter(nn);

        // Start times are accumulated from the intervals, so both arrays handed to the library are
        // in seconds.
        RRData rrData = createFromRRInterval(nn, TimeUnit.SECOND);

        // The frequency and power arrays are parallel, and each band below picks its bins from
        // them by index.
        PowerSpectrum powerSpectrum = getPowerSpectrum(rrData);
        double[] frequency = powerSpectrum.getFrequency();
        double[] power = powerSpectrum.getPower();

        double low_VLF = 0.003;
        double high_VLF = 0.04;
        // getPowersByFrequency returns null when no bin lies strictly inside the band, and the
        // band power then stays 0.
        PowerSpectrum powerSpectrumvlf = getPowersByFrequency(low_VLF, high_VLF, frequency, power);
        double vlf = 0;
        if (powerSpectrumvlf != null) {
            vlf = trapz(powerSpectrumvlf.getFrequency(), powerSpectrumvlf.getPower(), powerSpectrumvlf.getFrequency().length);
        }

        // Band bounds are exclusive in getPowersByFrequency, so a bin exactly at 0.04 or 0.15 is
        // counted in no band.
        double low_LF = 0.04;
        double high_LF = 0.15;
        PowerSpectrum powerSpectrumlf = getPowersByFrequency(low_LF, high_LF, frequency, power);
        double lf = 0;
        if (powerSpectrumlf != null) {
            lf = trapz(powerSpectrumlf.getFrequency(), powerSpectrumlf.getPower(), powerSpectrumlf.getFrequency().length);
        }

        double low_HF = 0.15;
        double high_HF = 0.40;
        PowerSpectrum powerSpectrumhf = getPowersByFrequency(low_HF, high_HF, frequency, power);
        double hf = 0;
        if (powerSpectrumhf != null) {
            hf = trapz(powerSpectrumhf.getFrequency(), powerSpectrumhf.getPower(), powerSpectrumhf.getFrequency().length);
        }

        double mean = RrCalculate.MEAN(nn);
        double nn50 = (new NN50Calculator().process(rrData).getValue());
        double pnn50 = (new PNN50Calculator().process(rrData)).getValue();
        double rmssd = (new RMSSDCalculator().process(rrData)).getValue();
        double sdsd = (new SDSDCalculator().process(rrData)).getValue();
        double sdnn = RrCalculate.SDNN(nn);


        HrvResult hrvResult = new HrvResult();
        hrvResult.power = power;
        // The raw power array is kept alongside a rescaled copy; see power2Psd for the factor.
        hrvResult.psd = power2Psd(power);
        hrvResult.frequency = frequency;
        hrvResult.hf = hf * inSec * inSec;
        hrvResult.lf = lf * inSec * inSec;
        hrvResult.vlf = vlf * inSec * inSec;
        hrvResult.mean = mean;
        hrvResult.pnn50 = pnn50;
        hrvResult.rmssd = rmssd * inSec;
        hrvResult.sdsd = sdsd * inSec;
        // The library returns the count as a double, and the cast truncates it.
        hrvResult.nn50 = (int) nn50;
        hrvResult.sdnn = sdnn;

        return hrvResult;
    }


    /**
     * Copies the bins whose frequency lies strictly between low and high, keeping their order.
     * Example: with bins at 0.03, 0.04 and 0.05 and the bounds 0.04 to 0.15, only the 0.05 bin is
     * kept.
     */
    private PowerSpectrum getPowersByFrequency(double low, double high, double[] frequency, double[] power) {
        double[] freq = new double[frequency.length];
        double[] power1 = new double[frequency.length];

        int addNum = 0;
        for (int i = 0; i < frequency.length; i++) {
            if (frequency[i] > low && frequency[i] < high) {
                freq[addNum] = frequency[i];
                power1[addNum] = power[i];
                addNum++;
            }
        }
        // The scratch arrays are sized for every bin, so the matches are copied into arrays of
        // exactly addNum entries before the spectrum is built.
        if (addNum > 0) {
            double[] newFreq = new double[addNum];
            double[] newPower = new double[addNum];
            for (int i = 0; i < newPower.length; i++) {
                newFreq[i] = freq[i];
                newPower[i] = power1[i];
            }
            PowerSpectrum powerSpectrum = new PowerSpectrum(newPower, newFreq);
            return powerSpectrum;
        }
        return null;
    }

    /**
     * Trapezoid-rule area under y over x for the first n points. With fewer than two points the
     * loop never runs and the area is 0, so a band holding a single bin contributes nothing.
     * Example: x = {0.05, 0.06} and y = {2, 4} give 0.01 * 3 = 0.03.
     */
    private double trapz(double[] x, double[] y, int n) {
        double sum = 0.0D;
        for (int k = 1; k < n; k++) {
            sum += (x[k] - x[k - 1]) * ((y[k] + y[k - 1]) / 2);
        }

        return sum;
    }


    /**
     * The three manipulators are registered on one HRVMultiDataManipulator and applied in a single
     * manipulate call; the estimator sees that call's output, not the RRData passed in.
     */
    private PowerSpectrum getPowerSpectrum(RRData rrData) {
        HRVMultiDataManipulator manipulator = new HRVMultiDataManipulator();

        manipulator.addManipulator(new HRVSplineInterpolator(4.0));//样条插值
        manipulator.addManipulator(new HRVCutToPowerTwoDataManipulator());//转成2的幂次方
        manipulator.addManipulator(new HRVSubstractMeanManipulator());//消除直流
        rrData = manipulator.manipulate(rrData);
        StandardPowerSpectralDensityEstimator method = new StandardPowerSpectralDensityEstimator();//功率谱分析
        PowerSpectrum powerSpectrum = method.calculateEstimate(rrData);

        return powerSpectrum;
    }

    /**
     * Start times are running sums of the preceding intervals, beginning at 0: intervals {0.8,
     * 0.9, 1.0} give start times {0, 0.8, 1.7}. The same unit is used for times and intervals.
     */
    private RRData createFromRRInterval(double[] rrInterval, TimeUnit unitRrInterval) {
        double[] intervalStartTime = new double[rrInterval.length];
        for (int i = 1; i < rrInterval.length; i++) {
            intervalStartTime[i] = intervalStartTime[i - 1] + rrInterval[i - 1];
        }
        RRData rrData = new RRData(intervalStartTime, unitRrInterval, rrInterval, unitRrInterval);
        return rrData;
    }

    @Override
    public HrvSummary hrvSummaryInputNN(double[] nn) {
        // hrvResultInputNN filters its own copy, so HrCalculator below receives the caller's array
        // as passed, unfiltered.
        HrvResult hrvResult = hrvResultInputNN(nn);
        HrCalculator hrCalculator = new HrCalculator(nn);

        HrvSummary summary = new HrvSummary();

        summary.result = hrvResult;
        summary.avgHeartRate = hrCalculator.getHrAverage();
        // The int casts drop any fractional part of the heart rates and their times.
        summary.maxHeartRate = (int) hrCalculator.getHrMax().value;
        summary.maxHeartRateTime = (int) hrCalculator.getHrMax().timeSec;
        summary.minHeartRate = (int) hrCalculator.getHrMin().value;
        summary.minHeartRateTime = (int) hrCalculator.getHrMin().timeSec;
        summary.totalHeartBeat = hrCalculator.getRrNum();

        summary.SDANN = hrvResult.sdann;
        summary.SDNNindex = hrvResult.sdannI;

        return summary;
    }

    /**
     * Divides each power value by 2 / num * 1000, which is the same as multiplying it by num /
     * 2000; the divisor is computed in float before widening. Example: for 1024 bins the divisor
     * is 1.953125, so a power of 3.90625 becomes 2.
     */
    private double[] power2Psd(double[] value) {

        int num = value.length;
        double para = 2 / (float) num * 1000;
        double[] psd = new double[num];
        for (int i = 0; i < psd.length; i++) {
            psd[i] = value[i] / para;
        }
        return psd;
    }

    /**
     * Nothing to reset, since the class holds no fields.
     */
    @Override
    public void clear() {

    }

    @Override
    public String name() {
        return "HRVlib";
    }

    @Override
    public String version() {
        return "";
    }
}
