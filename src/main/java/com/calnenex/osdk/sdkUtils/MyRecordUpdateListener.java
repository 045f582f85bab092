/*
 * Follows a recording's lifecycle from the file layer and reports it to the app. RecordStart
 * resets the per-record counters and sets the collection flags, and FileStart adds a RecordItem
 * for each data file. RecordFinished or RecordError clear the flags and notify the callback. On a
 * normal finish, EcgCollectHelper builds a Record and the app gets recordEnd. A background thread
 * then reads the saved record to compute heart-rate and rhythm statistics, writes them to the
 * database, queues the record for upload and reports recordStatistics. fileNum and collectTimeMs
 * are static and are reset at each record start.
 */
package com.calnenex.osdk.sdkUtils;

import com.calnenex.osdk.EcgOpenApi;
import com.calnenex.osdk.EcgOpenApiCallback;
import com.calnenex.osdk.RecordUploadTask;
import com.calnenex.osdk.beans.CollectErr;
import com.calnenex.osdk.beans.Record;
import com.calnenex.osdk.beans.RecordItem;
import com.calnenex.osdk.chart.ReadRecord;
import com.calnenex.osdk.db.DBApi;
import com.calnenex.osdk.util.DateUtil;
import com.calnenex.osdk.util.ExceptionUtil;
import com.calnenex.osdk.util.FileLogUtil;
import com.calnenex.osdk.util.NumUtil;
import com.valbedor.common.buffer.FileInfo;
import com.valbedor.common.buffer.RecordUpdateListener;
import com.valbedor.file.FileRecord;

/**
 * 记录监听
 */
public class MyRecordUpdateListener implements RecordUpdateListener {
    private static MyRecordUpdateListener instance;
    /**
     * May be null; every notification checks it first.
     */
    private EcgOpenApiCallback.RecordCallback mRecordCallback;

    private MyRecordUpdateListener() {
    }

    protected static MyRecordUpdateListener getInstance() {
        if (instance == null) {
            synchronized (MyRecordUpdateListener.class) {
                if (instance == null) {
                    instance = new MyRecordUpdateListener();
                }
            }
        }
        return instance;
    }

    protected void setRecordCallback(EcgOpenApiCallback.RecordCallback recordCallback) {
        this.mRecordCallback = recordCallback;
    }

    private static final String TAG = MyRecordUpdateListener.class.getSimpleName();

    @Override
    public String nameFile(long recordId, int pageNum) {
        return null;
    }

    /**
     * Index for the next file in the current record, reset to 0 at each record start.
     */
    private static int fileNum;
    /**
     * Wall-clock start of the current record in milliseconds, and 0 after a finish or an error;
     * read through getCollectTimeMs.
     */
    private static long collectTimeMs;

    @Override
    public void RecordStart(FileRecord fileRecord) {
        if (fileRecord != null) {
            FileLogUtil.info(TAG, "开始记录 recordId：" + fileRecord.recordId + "  path  " + fileRecord.path, true);
        } else {
            FileLogUtil.info(TAG, "开始记录 错误：record = null");
        }
        // Counters and flags are reset even when fileRecord is null, and in that case the callback
        // receives an empty recordId.
        fileNum = 0;
        collectTimeMs = System.currentTimeMillis();
        if (mRecordCallback != null) {
            mRecordCallback.recordStart(fileRecord == null ? "" : fileRecord.recordId + "");
        }
        // Clearing the ECG counters makes recordTime start again from 1 for this record.
        MyDisplayReadListener.getInstance().clearCounters();
        EcgSdkHelper.setCollection(true);
        EcgSdkHelper.setRealCollection(true);

    }

    @Override
    public void FileStart(FileInfo fi) {
        if (fi != null) {
            FileLogUtil.info(TAG, "创建文件 recordId：" + fi.recordId + ",name:" + fi.fileName);
            RecordItem rh = new RecordItem();
            // Only the first file gets a display start time, formatted from its startTimeMs; later
            // items leave fileTime unset.
            if (fileNum == 0) {//第一个文件，显示开始记录时间
                rh.fileTime = DateUtil.formatShowLocalTime(fi.startTimeMs + "", 1);
            }
            rh.recordId = fi.recordId + "";
            rh.fileName = fi.fileName;
            // Post-increment: the first file gets 0, the second 1, and so on.
            rh.fileNum = fileNum++;
            EcgCollectHelper.addRecordItem(rh);
        } else {
            FileLogUtil.info(TAG, "创建文件 错误：file = null");
        }
    }

    @Override
    public void FileFinished(FileInfo fi, FileRecord fileRecord) {
        if (fi != null) {
            FileLogUtil.info(TAG, "关闭文件 recordId：" + fi.recordId + ",name:" + fi.fileName);
        }
    }

    @Override
    public void RecordFinished(FileRecord fileRecord) {
        // The flags are cleared before the record is built, so incoming ECG packets stop counting
        // toward record time.
        collectTimeMs = 0;
        EcgSdkHelper.setCollection(false);
        EcgSdkHelper.setRealCollection(false);
        if (fileRecord != null) {
            FileLogUtil.info(TAG, "结束记录 recordId：" + fileRecord.recordId + "  path  " + fileRecord.path);
            // recordEnd is sent before the statistics, which arrive later from the thread started
            // in otherProcessing.
            Record record = EcgCollectHelper.finishRecord(fileRecord);
            if (mRecordCallback != null) {
                mRecordCallback.recordEnd(fileRecord.recordId + "");
            }
            otherProcessing(fileRecord, record);
        } else {
            FileLogUtil.info(TAG, "结束记录错误 fileRecord = null");
            // Without a fileRecord, the app still receives both recordEnd and recordStatistics,
            // with null and zero values.
            if (mRecordCallback != null) {

                mRecordCallback.recordEnd(null);
                mRecordCallback.recordStatistics(null, 0,
                        null, null, 0);
            }
        }
        // The log is committed in both branches.
        FileLogUtil.commit();
    }

    @Override
    public void RecordError(Exception e) {
        // A null exception still resets the state and reports startFailed, with the message
        // "RecordError".
        if (e != null) {
            FileLogUtil.error(TAG, ExceptionUtil.getStackTrace(e));
            FileLogUtil.commit();
        }
        collectTimeMs = 0;
        EcgSdkHelper.setCollection(false);
        EcgSdkHelper.setRealCollection(false);
        if (mRecordCallback != null) {
            // Every record error is reported as a start failure with code 10011.
            CollectErr collectErr = new CollectErr(10011,
                    e == null ? "RecordError" : e.getMessage());
            mRecordCallback.startFailed(collectErr);
        }
    }

    @Override
    public void UpdateSeconds(long seconds, int num) {

    }

    public static long getCollectTimeMs() {
        return collectTimeMs;
    }

    /**
     * Runs on a new thread, so RecordFinished returns without waiting for the file read; any
     * exception is caught and reported as recordStatistics with null and zero values.
     */
    private void otherProcessing(final FileRecord fileRecord, final Record record) {
        new Thread() {
            @Override
            public void run() {
                try {
                    ReadRecord readRecord = new ReadRecord(record, EcgOpenApi.getRootDir() + "/");
                    int[] heartArr = readRecord.getHeartArr();
                    int[] algorithmArr = readRecord.getAlgorithmArr();
                    record.averageHeartRate = readRecord.getAverageRate() + "";
                    // A negative first heart-rate entry sets normalRange to "0"; otherwise
                    // normalRange is that entry's value.
                    if (heartArr[0] < 0) {
                        record.normalRange = "0";
                    } else {
                        record.normalRange = heartArr[0] + "";
                    }

                    // suspectedRisk is the sum of algorithm entries 1 and 2, so [70, 20, 10] gives
                    // "30"; a negative first entry sets it to "0".
                    if (algorithmArr[0] < 0) {
                        record.suspectedRisk = "0";
                    } else {
                        record.suspectedRisk = (algorithmArr[1] + algorithmArr[2]) + "";
                    }
                    record.heartRectPercentages = heartArr;
                    record.rhythmRectPercentages = algorithmArr;
                    record.rhythmType = readRecord.getRhythmType();

                    // The database is updated before the upload is queued and before the callback,
                    // so the stored record already holds the statistics.
                    DBApi.getInstance().updateRecord(record);
                    RecordUploadTask.getInstance().put(record);

                    if (mRecordCallback != null) {
                        // averageHeartRate is stored as a string and is parsed back to an int for
                        // the callback.
                        mRecordCallback.recordStatistics("" + fileRecord.recordId,
                                NumUtil.parseInt(record.averageHeartRate),
                                record.heartRectPercentages, record.rhythmRectPercentages,
                                record.rhythmType);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (mRecordCallback != null) {
                        mRecordCallback.recordStatistics(null, 0,
                                null, null, 0);
                    }
                }

            }
        }.start();
    }
}
