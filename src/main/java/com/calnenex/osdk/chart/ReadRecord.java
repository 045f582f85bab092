/*
 * Loads a stored ECG recording made of one or more files and collects the per-beat analysis
 * results handed to addEcgAnalysisResultData. From them it derives heart-rate series, per-minute
 * average RR intervals and rhythm percentages. The constructor runs open, which reads the data a
 * minute at a time; after each minute, calculation stores an average RR and the per-minute
 * counters are cleared. processingData then turns rrIntervals into heartRates. The rhythm getters
 * work later on allResults and averageRrs: algorithm classifies each beat against its minute's
 * average, and getAlgorithmArr and getRhythmType summarize those classes.
 */
package com.calnenex.osdk.chart;

import android.text.format.Time;

import com.calnenex.osdk.beans.Record;
import com.calnenex.osdk.util.DateUtil;
import com.calnenex.osdk.util.EcgUtil;
import com.valbedor.file.EcgTempAccFileReader;
import com.valbedor.file.packages.EcgAnalysisResultFileData;
import com.valbedor.file.packages.EventData;
import com.valbedor.param.ecg.EcgAnalysisSimpleResult;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ReadRecord extends EcgTempAccFileReader {
    private Record mRecord;
    private String rootDir;
    /**
     * Seven chart time labels. It stays zero-length when the record has an empty item list, and
     * holds seven nulls when the item list is null.
     */
    private String[] timeString = new String[0];
    private int samplePoint = 500;
    /**
     * Records under ten minutes store one RR per beat. Longer records store one value per full
     * minute, that minute's beat count plus one, which processingData passes on unchanged as the
     * rate.
     */
    List<Integer> rrIntervals = new ArrayList<>();
    List<Integer> heartRates = new ArrayList<>();
    /**
     * RR of every beat delivered, across all minutes and files.
     */
    List<Integer> interphaseList = new ArrayList<>();
    /**
     * Beats of the minute being read; resultCount indexes into this list, and both are reset
     * together.
     */
    List<EcgAnalysisSimpleResult> segmentResults = new ArrayList<>();
    List<EcgAnalysisSimpleResult> allResults = new ArrayList<>();
    /**
     * One average RR per processed minute, in reading order; algorithm indexes it by minute number
     * minus one.
     */
    List<Integer> averageRrs = new ArrayList<>();
    long startTime;
    /**
     * Counters for the minute being read: beats seen, plus the count and sum of RRs taken from the
     * middle of three consecutive beats with rType 1.
     */
    int resultCount = 0;
    int validRrCount = 0;
    int rrSum = 0;
    int duration;
    short totalSeconds;
    private final static int NORMAL_RHYTHM = 0x05;
    /**
     * Deviation from the minute's average RR, in percent (0x0C is 12), within which a beat counts
     * as normal.
     */
    private final static int POSITIVE_NEGATIVE = 0x0C;
    private final static int VIBRATE_RHYTHM = 0x19;
    private final static int IRREGULARITY_RHYTHM = 0x0F;
    /**
     * Beats taken on each side of a beat when algorithmRhythm averages RR; calculation also drops
     * NUMBER_RR + 2 beats at each end of a minute.
     */
    private final static int NUMBER_RR = 3;
    private static int intervalNum = 5;
    /**
     * Highest level that compareRhythm has returned for any beat's rhythm code; it only rises.
     */
    private int rhythmType = ReadRecord.result_level_01;
    public static final int result_level_01 = 1;

    public static final int result_level_02 = 2;

    public static final int result_level_03 = 3;

    public ReadRecord(Record record, String rootDir) {
        this.mRecord = record;
        this.rootDir = rootDir;
        // open must run first, because initString calls getTime, which for a single-file record
        // asks the opened reader for its size.
        open();
        initString();
    }

    public long getStartTime() {
        return startTime;
    }

    private void initString() {
        duration = EcgUtil.parseInt(mRecord.duration);
        if (mRecord.recordItems == null) {
            timeString = new String[7];
            return;
        } else if (mRecord.recordItems.size() == 0) {
            return;
        }

        // Start of the first file; timeOffsetSeconds treats this value as milliseconds.
        startTime = EcgUtil.parseLong(DateUtil.formatShowLocalTimeBack(
                mRecord.recordItems.get(0).fileTime, 1));
        timeString = new String[7];
        for (int i = 0; i < 7; i++) {
            this.timeString[i] = getTimeLongString(i);
        }
    }

    public String[] getTimeString() {
        return timeString;
    }

    public int getTime() {
        // Length in seconds. A record of at most one file uses the reader's size; any other
        // record, including one with a null item list, uses its stated duration.
        if (mRecord.recordItems != null && mRecord.recordItems.size() <= 1) {
            return getmReader().getSize();
        } else {
            return EcgUtil.parseInt(mRecord.duration);
        }
    }

    public String getTimeLongString(long time) {

        if (getTime() > 360) {
            // Label for tick position 0..6, where each step is one sixth of the duration in whole
            // seconds: duration 3600 gives labels every 600 s, and duration 100 gives steps of 16
            // s. Records longer than 360 s leave the seconds out of the label.
            return timeOffsetSeconds(startTime, duration / 6 * time,
                    "%H:%M");
        } else {
            return timeOffsetSeconds(startTime, duration / 6 * time,
                    "%H:%M:%S");
        }
    }

    /**
     * Adds offset seconds to a millisecond timestamp and formats the result with Time's
     * strftime-style pattern in the device's time zone.
     */
    public static String timeOffsetSeconds(long milliseconds, long offset, String format) {
        Time time = new Time();
        time.set(milliseconds + offset * 1000);
        return time.format(format);
    }

    private void open() {
        try {

            String dirString = rootDir;
            if (mRecord.recordItems.size() <= 1) {
                // 读取文件
                File filetrend = new File(dirString + mRecord.createRecordTime
                        + "/" + mRecord.recordItems.get(0).fileName
                        + "_trend.MED");
                // The trend file is used if it exists; otherwise the main file is read.
                if (filetrend.exists()) {
                    open(dirString + mRecord.createRecordTime + "/"
                            + mRecord.recordItems.get(0).fileName + "_trend.MED");
                } else {
                    open(dirString + mRecord.createRecordTime + "/"
                            + mRecord.recordItems.get(0).fileName + "_main.MED");
                }

                // Samples per second, taken from the header's sample code; algorithm uses it to
                // find minute boundaries in packageIndex.
                samplePoint = samplePoint(getmReader().getmHeader()
                        .getTypeInfo(23).sample);
                // 读取指定时间段的数据；
                totalSeconds = getmReader().getSize();
                if (totalSeconds <= 60) {// 不足1分钟的数据
                    // Records of a minute or less are read in one pass and keep one RR per beat.
                    read((short) 0, totalSeconds);

                    for (int i = 0; i < segmentResults.size(); i++) {
                        rrIntervals.add((int) segmentResults.get(i).rr);
                    }

                    if (segmentResults.size() > 0) {
                        calculation(segmentResults);
                    }

                    // 清除数据
                    resultCount = 0;
                    rrSum = 0;
                    validRrCount = 0;
                    // addEcgAnalysisResultData indexes segmentResults with resultCount, so the
                    // counter must return to 0 whenever the list is cleared.
                    segmentResults.clear();
                } else if (totalSeconds < 600) {// 不足10分钟的数据
                    // Reads every minute, including a partial last one: 150 s gives reads starting
                    // at 0, 60 and 120.
                    for (int j = 0; j <= totalSeconds / 60; j++) {
                        read((short) (j * 60), (short) 60);

                        for (int i = 0; i < segmentResults.size(); i++) {
                            rrIntervals.add((int) segmentResults.get(i).rr);
                        }

                        // one entry per minute, even an empty one, so averageRrs.get(tag - 1) is minute tag's
                        calculation(segmentResults);
                        // 清除数据
                        resultCount = 0;
                        rrSum = 0;
                        validRrCount = 0;
                        segmentResults.clear();
                    }

                } else {// 10分钟以上的数据
                    for (int j = 0; j <= totalSeconds / 60; j++) {
                        read((short) (j * 60), (short) 60);

                        // 计算数据
                        if (j != totalSeconds / 60) {
                            // The last read, where j equals totalSeconds / 60, is neither averaged
                            // nor counted: 605 s gives eleven reads but only ten entries.
                            calculation(segmentResults);
                            rrIntervals.add((resultCount + 1));
                        }

                        // 清除数据
                        resultCount = 0;
                        rrSum = 0;
                        validRrCount = 0;
                        segmentResults.clear();
                    }
                }
            } else {

                for (int j = 0; j < mRecord.recordItems.size(); j++) {
                    // 读取文件
                    File filetrend = new File(dirString
                            + mRecord.createRecordTime + "/"
                            + mRecord.recordItems.get(j).fileName + "_trend.MED");
                    if (filetrend.exists()) {
                        open(dirString + mRecord.createRecordTime + "/"
                                + mRecord.recordItems.get(j).fileName + "_trend.MED");
                    } else {
                        open(dirString + mRecord.createRecordTime + "/"
                                + mRecord.recordItems.get(j).fileName + "_main.MED");
                    }

                    samplePoint = samplePoint(getmReader().getmHeader()
                            .getTypeInfo(23).sample);

                    if (j != mRecord.recordItems.size() - 1) {
                        // Every file except the last is taken as a full hour, and the last gets
                        // what remains of the duration. For example, 7500 s over three files
                        // leaves 300 s for the last file, read as five minutes.
                        totalSeconds = 60 * 60;
                    } else {
                        String time = EcgUtil.parseInt(mRecord.duration)
                                - (j * 60 * 60) + "";
                        totalSeconds = EcgUtil.parseShort(time);
                    }

                    // Only whole minutes of each file are read.
                    for (int i = 0; i < totalSeconds / 60; i++) {
                        read((short) (i * 60), (short) (60));

                        // 计算数据
                        if (i != totalSeconds / 60) {
                            calculation(segmentResults);
                            rrIntervals.add((resultCount + 1));
                        }

                        // 清除数据
                        resultCount = 0;
                        rrSum = 0;
                        validRrCount = 0;
                        segmentResults.clear();
                    }

                }
            }
        } catch (Exception e) {
            // The exception is printed and not rethrown, so processingData still runs on whatever
            // was collected.
            e.printStackTrace();
        }
        processingData();
    }

    public int getSamplePoint() {
        return samplePoint;
    }

    public void calculation(List<EcgAnalysisSimpleResult> result_interphase) {
        // A nonzero validRrCount means runs of normal beats were found, and the average of their
        // middle RRs is stored; otherwise the plain RRs are averaged.
        if (validRrCount == 0) {
            // 去除首尾各5次间期
            if (result_interphase.size() > 2 * NUMBER_RR + 4) {
                for (int i = NUMBER_RR + 2; i < result_interphase.size()
                        - (NUMBER_RR + 2); i++) {
                    validRrCount++;
                    rrSum += result_interphase.get(i).rr;
                }
                averageRrs.add(rrSum / validRrCount);
            } else {
                for (int i = 0; i < result_interphase.size(); i++) {
                    validRrCount++;
                    rrSum += result_interphase.get(i).rr;
                }
                // An empty minute stores 0.
                averageRrs.add(validRrCount == 0 ? 0 : rrSum / validRrCount);
            }
        } else {
            averageRrs.add(rrSum / validRrCount);
        }
    }

    public List<Integer> getEcgAnalysisiResultList() {
        return heartRates;
    }

    private void processingData() {
        // Under ten minutes, a five-RR moving average is converted to beats per minute. At ten
        // minutes or more, heartRates becomes the very same list as rrIntervals.
        if (getTime() < 600) {
            if (rrIntervals.size() >= 7) {
                for (int i = 2; i < rrIntervals.size(); i++) {

                    // Windows start at index 2 and continue while i <= size - 7, so ten intervals
                    // give windows at 2 and 3, which is two rates. A zero average is stored as 0
                    // instead of being divided.
                    if (intervalNum + i <= rrIntervals.size() - 2) {
                        int rate = (rrIntervals.get(i + 0) + rrIntervals.get(i + 1)
                                + rrIntervals.get(i + 2)
                                + rrIntervals.get(i + 3) + rrIntervals.get(i + 4))
                                / 5;
                        if (rate == 0) {
                            heartRates.add(rate);
                        } else {
                            heartRates.add(60000 / rate);
                        }
                    }
                }
            } else {
                // With fewer than seven intervals, each RR becomes 60000 / rr, and a zero RR is
                // kept as 0.
                for (int i = 0; i < rrIntervals.size(); i++) {
                    if (rrIntervals.get(i) == 0) {
                        heartRates.add(rrIntervals.get(i));
                    } else {
                        heartRates.add(60000 / rrIntervals.get(i));
                    }
                }
            }

        } else {
            heartRates = rrIntervals;
        }
    }

    public int getAverageRate() {
        int rs = 0;
        int len = heartRates.size();
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                rs += heartRates.get(i);
            }
            // Integer mean of heartRates; 0 when the list is empty.
            rs /= len;
        }
        return rs;
    }

    public List<Integer> getInterphase() {
        return interphaseList;
    }

    public List<EcgAnalysisSimpleResult> getInterphase_all() {
        return allResults;
    }

    public List<Integer> getAverage_interphase() {
        return averageRrs;
    }

    @Override
    public void addAccAnalysisResult(int type_acc, int type_exercise,
                                     int type_pose, int fall_recognition, int total_steps_sport) {
    }

    @Override
    public void addEcgAnalysisResultData(EcgAnalysisResultFileData data) {
        EcgAnalysisSimpleResult simpleRes = new EcgAnalysisSimpleResult(
                data.rPositionPoint, data.heartRate, data.rr, data.rType, data.rhythm);

        interphaseList.add((int) simpleRes.rr);
        allResults.add(simpleRes);
        segmentResults.add(simpleRes);
        // rhythmType keeps the highest level seen anywhere in the record, not just in this minute.
        int tmpRate = compareRhythm(simpleRes.rhythm);
        if (tmpRate >= rhythmType) {
            rhythmType = tmpRate;
        }

        // 连续三个正常心搏时累计中间的rr间期
        if (resultCount >= 2) {
            // resultCount is the current beat's index in segmentResults, since the two grow
            // together and are reset together. When this beat and the two before it all have rType
            // 1, the middle beat's RR counts toward the minute's average.
            if ((segmentResults.get(resultCount - 2).rType == 1)
                    && (segmentResults.get(resultCount - 1).rType == 1)
                    && (segmentResults.get(resultCount).rType == 1)) {
                validRrCount++;
                rrSum += segmentResults.get(resultCount - 1).rr;
            }
        }
        resultCount++;
    }

    @Override
    public void addEcgData(short[] ecgData) {
    }

    @Override
    public void addAccData(short acc_x, short acc_y, short acc_z) {
    }

    @Override
    public void addTempData(short tempData) {
    }

    @Override
    public void addEventData(EventData eventData) {
    }

    public int getRhythmType() {
        // A beat-level result of level 2 or 3 decides on its own. Otherwise the combined irregular
        // and vibrate percentage decides: up to 10 gives level 1, over 20 gives level 3, and
        // anything between gives level 2. With no classes, the sum is -2, which gives level 1.
        if (rhythmType == result_level_02) {
            return result_level_02;
        } else if (rhythmType == result_level_03) {
            return result_level_03;
        } else {
            int abnormal = getAlgorithmArr()[1] + getAlgorithmArr()[2];
            if (abnormal <= 10) {
                return result_level_01;
            } else if (abnormal > 20) {
                return result_level_03;
            } else {
                return result_level_02;
            }
        }
    }

    public int[] getHeartArr() {
        // The outer bands (below 50, or 120 and above) go into the third slot, and the mid bands
        // (50 to 59, 101 to 119) into the second. The normal share is whatever remains of 100, so
        // negative rates, which fall in no band, end up counted as normal.
        float s1 = 0, s2 = 0;
        for (int i = 0; i < heartRates.size(); i++){
            int rate = heartRates.get(i).intValue();
            if (rate >= 0 && rate < 50){
                s1++;
            }else if (rate >= 50 && rate < 60){
                s2++;
            }else if (rate >= 60 && rate <= 100){
                // 正常范围
            }else if (rate > 100 && rate < 120){
                s2++;
            }else if (rate >= 120){
                s1++;
            }
        }
        DecimalFormat df = new DecimalFormat("0");
        if (heartRates.size() == 0){
            return new int[]{-1,-1,-1};
        }
        int value2 = EcgUtil.parseInt(df.format(s2 / (float) heartRates.size() * 100));
        int value3 = EcgUtil.parseInt(df.format(s1 / (float) heartRates.size() * 100));
        return new int[]{100 - (value2+value3), value2, value3}  ;
    }

    public int[] getAlgorithmArr() {
        algorithm();
        float s1 = 0, s2 = 0;
        for (int i = 0; i < rhythmClasses.size(); i++) {
            if (rhythmClasses.get(i) == NORMAL_RHYTHM) {
            } else if (rhythmClasses.get(i) == IRREGULARITY_RHYTHM) {
                s1++;
            } else if (rhythmClasses.get(i) == VIBRATE_RHYTHM) {
                s2++;
            }
        }
        DecimalFormat df = new DecimalFormat("0");


        if (rhythmClasses.size() == 0){
            return new int[]{-1,-1,-1};
        }

        // Slots are normal, irregular and vibrate. For example, 200 classes with 15 irregular and
        // 9 vibrate give 7.5 and 4.5, which DecimalFormat rounds half-even to 8 and 4, so the
        // result is {88, 8, 4}.
        int value2 = EcgUtil.parseInt(df.format(s1 / (float) rhythmClasses.size() * 100));
        int value3 = EcgUtil.parseInt(df.format(s2 / (float) rhythmClasses.size() * 100));
        return new int[]{100 - (value2+value3), value2, value3}  ;
    }

    /**
     * Filled only by algorithm, which appends one class per classified beat each time it runs.
     */
    ArrayList<Integer> rhythmClasses = new ArrayList<>();

    private void algorithm() {
        // tag is the 1-based minute of the current beat. A beat belongs to minute tag while its
        // packageIndex is below samplePoint * 60 * tag, which is 30000 * tag at 500 samples per
        // second. Beats past the last averaged minute get no class.
        int tag = 1;
        for (int i = 1; i < allResults.size(); i++) {
            if (allResults.get(i).packageIndex < samplePoint * 60 * tag
                    && tag <= averageRrs.size()) {

                // Percent deviation from the minute's average RR, capped at +100 only. For
                // example, rr 920 against an average of 800 gives 15, which is outside ±12, so
                // algorithmRhythm decides the class.
                float rate = (float) (allResults.get(i).rr - averageRrs.get(tag - 1)) / averageRrs.get(tag - 1);
                rate = rate * 100 > 100 ? 100 : rate * 100;
                if (rate >= -POSITIVE_NEGATIVE && rate <= POSITIVE_NEGATIVE) {
                    rhythmClasses.add(NORMAL_RHYTHM);
                } else if (rate < -POSITIVE_NEGATIVE
                        || rate > POSITIVE_NEGATIVE) {
                    if (algorithmRhythm(i)) {
                        rhythmClasses.add(VIBRATE_RHYTHM);
                    } else {
                        rhythmClasses.add(IRREGULARITY_RHYTHM);
                    }
                }

                if ((i + 1 >= allResults.size())) {
                    break;
                } else {
                    // Moves tag forward to the minute of the next beat, skipping minutes that have
                    // no beats.
                    while (allResults.get(i + 1).packageIndex >= samplePoint
                            * 60 * tag) {
                        tag++;
                    }
                }

            }
        }

    }

    private boolean algorithmRhythm(int point) {
        int num = 0;
        int avg = 0;
        // Averages RR over the point itself and up to NUMBER_RR beats on each side, clipping the
        // window at either end of allResults; the four branches cover which ends get clipped.
        if (point < NUMBER_RR && (point + NUMBER_RR) >= allResults.size()) {
            for (int j = 0; j < allResults.size(); j++) {
                avg += allResults.get(j).rr;
            }

            num = avg / allResults.size();

        } else if (point < NUMBER_RR
                && (point + NUMBER_RR) < allResults.size()) {
            for (int j = 0; j <= (point + NUMBER_RR); j++) {
                avg += allResults.get(j).rr;
            }

            num = avg / (point + NUMBER_RR + 1);

        } else if (point >= NUMBER_RR
                && (point + NUMBER_RR) >= allResults.size()) {

            for (int j = point - NUMBER_RR; j < allResults.size(); j++) {
                avg += allResults.get(j).rr;
            }

            num = avg / (allResults.size() - point + NUMBER_RR);
        } else if (point >= NUMBER_RR
                && (point + NUMBER_RR) < allResults.size()) {

            for (int j = point - NUMBER_RR; j <= (point + NUMBER_RR); j++) {
                avg += allResults.get(j).rr;
            }

            num = avg / (NUMBER_RR * 2 + 1);
        }

        // True only when the window's mean rate is above 90 per minute: a mean RR of 600 gives
        // 100, so true; 700 gives 85, so false. A zero mean gives false.
        if (num == 0) {
            return false;
        } else if (60000 / num <= 90) {
            return false;
        }
        return true;
    }

    private int samplePoint(int sample) {
        // Maps the header's sample code to samples per second; any other code falls back to 500.
        switch (sample) {
            case 0:
                return 100;
            case 1:
                return 128;
            case 2:
                return 200;
            case 3:
                return 256;
            case 4:
                return 500;
            case 5:
                return 512;
            default:
                return 500;
        }
    }

    public int compareRhythm(int rType) {
        // Codes 1, 6, 15 and 16 give 2; codes 2 to 5 and 7 to 13 give 3; any other code gives 1,
        // matching the result_level constants.
        int result = 1;
        if ((rType == 1) || (rType == 6) || (rType == 15) || (rType == 16)) {
            result = 2;

        } else if ((rType == 2) || (rType == 3) || (rType == 4) || (rType == 5)
                || (rType == 7) || (rType == 8) || (rType == 9) || (rType == 10)
                || (rType == 11) || (rType == 12) || (rType == 13)) {
            result = 3;

        }

        return result;

    }

}
