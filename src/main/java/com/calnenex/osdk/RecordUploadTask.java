/*
 * Queues recorded ECG reports for upload and runs one background thread that works through them in
 * passes 30 seconds apart. put() checks a record and adds it to the pending map tempRecord under
 * that map's lock. After each sleep or interrupt, the thread moves pending entries into
 * recordHashMap. When the network is available and no collection is running, it zips and uploads
 * each entry, then drops those whose status became 41 or 43. Each upload attempt ends in
 * completeTask, which saves the record to the database, calls the optional callback and sends a
 * broadcast. checkNoUploadRecord scans stored records on its own thread, repairs or deletes them,
 * and queues them back through put().
 */
package com.calnenex.osdk;

import android.content.Intent;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.calnenex.osdk.beans.Record;
import com.calnenex.osdk.beans.RecordItem;
import com.calnenex.osdk.chart.ReadRecord;
import com.calnenex.osdk.db.DBApi;
import com.calnenex.osdk.network.service.control.OsdkServiceHelper;
import com.calnenex.osdk.network.service.request.UploadRequest;
import com.calnenex.osdk.network.service.result.BjResultParser;
import com.calnenex.osdk.network.service.result.UploadResult;
import com.calnenex.osdk.sdkUtils.EcgSdkHelper;
import com.calnenex.osdk.util.DateUtil;
import com.calnenex.osdk.util.EcgLog;
import com.calnenex.osdk.util.EcgUtil;
import com.calnenex.osdk.util.ExceptionUtil;
import com.calnenex.osdk.util.FileLogUtil;
import com.calnenex.osdk.util.NumUtil;
import com.calnenex.osdk.util.SdkPreference;
import com.valbedor.file.MedFileWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 描述：记录上传任务 单例类
 * 特点：
 * 1、上传完或者报错后，隔30秒上传下一次
 * 2、上传完发送广播
 */
public class RecordUploadTask {

    /**
     * Action of the broadcast that completeTask sends after every upload attempt, with the extras
     * fileUniqueId and serverFileId.
     */
    public static final String RECORD_UPLOAD_COMPLETE_ACTION = "RecordUploadComplete";

    /**
     * Records added by put() wait here, keyed by fileUniqueId, until the upload thread merges them
     * into recordHashMap at the end of its sleep, so the working map only grows between upload
     * passes.
     */
    private static LinkedHashMap<String, UploadInfo> tempRecord = new LinkedHashMap<>();//  上传记录 临时
    /**
     * Working set keyed by fileUniqueId: an entry stays, and is tried again on every pass, until
     * its status becomes 41 or 43.
     */
    private static LinkedHashMap<String, UploadInfo> recordHashMap = new LinkedHashMap<>();//  上传记录
    private UploadThread uploadThread; // 上传线程
    private DBApi dbApi;

    /**
     * True only while the upload thread is inside its 30-second sleep, so put() interrupts it only
     * then.
     */
    private boolean isSleep = false;
    /**
     * Created eagerly, so the constructor starts the upload thread when the class is first used.
     */
    private static RecordUploadTask instance = new RecordUploadTask();

    public static RecordUploadTask getInstance() {
        return instance;
    }

    private RecordUploadTask() {
        this.uploadThread = new UploadThread();
        this.dbApi = DBApi.getInstance();
        // 线程开始
        uploadThread.start();
    }

    /**
     * 上传记录
     *
     * @param record 报告对象
     */
    public void put(Record record) {
        put(record, null);
    }

    /**
     * 上传记录
     *
     * @param record               报告对象
     * @param recordUploadCallback 报告上传回调函数
     */
    public void put(Record record, RecordUploadCallback recordUploadCallback) {

        // Records with an empty uid are never queued.
        if (TextUtils.isEmpty(record.uid)) {
            FileLogUtil.error("RecordUploadTask", "游客数据，不上传");
            return;
        }
        // fileUniqueId is the key of both maps, so a record without one cannot be tracked and is
        // silently ignored.
        if (TextUtils.isEmpty(record.fileUniqueId)) return;

        // run() loops forever, so a dead thread means its loop ended on an uncaught exception; a
        // new one is started so queued records are still processed.
        if (!uploadThread.isAlive()) {
            uploadThread = new UploadThread();
            uploadThread.start();
        }

        synchronized (tempRecord) {
            // Duplicate check covers both maps. canUpload may instead delete an invalid record
            // here and mark it 43, in which case nothing is queued.
            if (!recordHashMap.containsKey(record.fileUniqueId) && !tempRecord.containsKey(record.fileUniqueId)) {
                // 检查 报告是否正常
                if (canUpload(record)) {
                    tempRecord.put(record.fileUniqueId, new UploadInfo(record, recordUploadCallback));
                }
            } else {
                EcgLog.e("报告：" + record.fileUniqueId + "本条记录正在上传中！");
            }

            // An interrupt makes Thread.sleep throw, so the loop goes straight to the merge step
            // and the new record is uploaded on the next pass instead of after up to 30 seconds.
            if (isSleep) {
                // 线程睡眠中,唤醒
                uploadThread.interrupt();
            }
        }
    }


    /**
     * Pairs a queued record with its optional callback.
     */
    private class UploadInfo {
        public Record record;
        public RecordUploadCallback recordUploadCallback;

        public UploadInfo(Record record, RecordUploadCallback recordUploadCallback) {
            this.record = record;
            this.recordUploadCallback = recordUploadCallback;
        }
    }

    /**
     * 私有 类，用来 控制 记录是否循环上传
     */
    private class UploadThread extends Thread {

        public UploadThread() {
        }

        @Override
        public void run() {
            super.run();

            // Each pass uploads if allowed, then sleeps, then merges. A record put while a pass is
            // running is not merged until that pass's sleep ends, up to 30 seconds later.
            while (true) {

                // 如果网络可用 && 当前没有记录 && 有待上传的记录
                if (EcgOpenApi.getInstance().isNetworkAvailable() && !EcgSdkHelper.isCollection() && !recordHashMap.isEmpty()) {

                    EcgLog.e("开始上传记录......");

                    Iterator iter = recordHashMap.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();

                        UploadInfo temp = (UploadInfo) entry.getValue();
                        // startUploadRecord changes record.dataFileStatus in place, and the status
                        // is read right after.
                        startUploadRecord(temp.record, temp.recordUploadCallback);

                        // Status 41 is set on a successful upload and 43 when canUpload deletes
                        // the record. Entries that failed keep another status and are tried again
                        // next pass.
                        if (temp.record.dataFileStatus == 41
                                || temp.record.dataFileStatus == 43) {
                            iter.remove();
                        }
                    }
                    EcgLog.e("上传记录完毕......");
                }

                try {
                    // Set before sleeping so that put() only interrupts the thread during the
                    // wait.
                    isSleep = true;
                    // 休眠30秒后再上传，全部休眠
                    Thread.sleep(30000L);
                    isSleep = false;
                } catch (InterruptedException e) {
                    isSleep = false;
                    EcgLog.e("休眠被中断");
                }

                // 如果 中断 后 需要将新加上的 信息加载
                synchronized (tempRecord) {
                    // Merging after the sleep means iteration over recordHashMap above never sees
                    // entries added mid-pass.
                    if (tempRecord.size() > 0) {
                        recordHashMap.putAll(tempRecord);
                        tempRecord.clear();
                    }
                }
            }
        }
    }

    /**
     * 检查报告是否可以上传，时长或 SN 码无效的报告会被删除
     */
    private boolean canUpload(Record record) {

        // 已经上传，无需上传
        if (record.dataFileStatus == 41) {
            EcgLog.e("已经上传过，无需上传");
            return false;
        }

        // 检查时长
        if (TextUtils.isEmpty(record.duration) || NumUtil.parseInt(record.duration) < 5) {
            // Duration is in whole seconds; for example, an empty value or "3" marks the record
            // 43, removes it from the database and the local files, and rejects it.
            record.dataFileStatus = 43;
            EcgUtil.delRecordOfDB(record);
            EcgUtil.delRecordOfLocalFile(record);
            EcgLog.e("取消本次上传操作！检查到时长为0 或者低于5秒，删除 报告id为：" + record.id + "的报告。");
            return false;
        }

        // 检查 SN 码
        if (TextUtils.isEmpty(record.deviceId)) {
            // A record with an empty device serial number is deleted the same way.
            record.dataFileStatus = 43;
            EcgUtil.delRecordOfDB(record);
            EcgUtil.delRecordOfLocalFile(record);
            EcgLog.e("取消本次上传操作！检查到设备sn码为空，删除 报告id为：" + record.id + "的报告。");
            return false;
        }

        // Reached only when the record is not yet uploaded, lasts at least 5 seconds and has a
        // device serial.
        return true;
    }


    /**
     * 记录 实际上传
     *
     * @param record               报告
     * @param recordUploadCallback 回调
     */
    @WorkerThread
    private void startUploadRecord(Record record, RecordUploadCallback recordUploadCallback) {

        // Checked again because the status may have changed while the record was queued. Returning
        // here skips completeTask, so no callback or broadcast is sent.
        if (!canUpload(record)) return;

        EcgLog.e("上传Record---> \n" + record.toString());
        // 记录上传结果
        boolean uploadResult = false;
        // 上传用缓存文件
        File file = null;
        try {
            // 执行上传前需要压缩文件
            file = EcgUtil.zipRecord(record);

            if (file != null) {
                UploadRequest uploadRequest = new UploadRequest();
                uploadRequest.userId = record.uid;
                uploadRequest.fileId = record.fileUniqueId;
                // The request carries the record's start time converted to a timestamp, plus the
                // summary fields that checkNoUploadRecord computes for recovered records.
                uploadRequest.fileStartTime = EcgUtil.time2Timestamp(record.createRecordTime);
                uploadRequest.fileTimeLong = record.duration;
                uploadRequest.fileSize = record.size;
                uploadRequest.fileMd5 = record.md5;
                uploadRequest.averageHeartRate = record.averageHeartRate;
                uploadRequest.normalRange = record.normalRange;
                uploadRequest.abnormalRhythm = record.suspectedRisk;
                uploadRequest.deviceSN = record.deviceId;
                uploadRequest.setFile(file);

                UploadResult result = new UploadResult(new BjResultParser());
                OsdkServiceHelper.getInstance().UploadServer(uploadRequest, result);

                // Success needs HTTP 200 and a body code of 200, 911 or 951. Only then is the
                // status set to 41, so the loop drops the entry; every other outcome leaves it for
                // a retry.
                if (result.httpCode() == 200) {
                    int code = result.getCode();
                    if (code == 200 || code == 911||code == 951) {
                        uploadResult = true;

                        record.dataFileStatus = 41;
                        FileLogUtil.info("RecordUploadTask", "记录上传成功！");
                    } else {
                        FileLogUtil.info("RecordUploadTask", "记录上传失败:getCode=" + result.getCode());
                    }
                } else {
                    FileLogUtil.info("RecordUploadTask", "记录上传失败:httpCode=" + result.httpCode());
                }
            } else {
                // This return is inside the try, so the finally block still runs completeTask with
                // false, but FileLogUtil.commit below is skipped.
                return;
            }

        } catch (Exception e) {

            // Exceptions are caught here so one failed record does not end the upload thread's
            // loop; uploadResult stays false.
            FileLogUtil.error("RecordUploadTask", "记录上传失败！\n" + ExceptionUtil.getStackTrace(e));
        } finally {
            // The zip is only a temporary copy for sending and is removed after every attempt.
            if (file != null) {
                file.delete();// 删除缓存文件
            }
            // Runs after every attempt that passed canUpload, whether it succeeded, failed or
            // threw.
            completeTask(uploadResult, record, recordUploadCallback);
        }

        FileLogUtil.commit();
    }

    /**
     * 完成后的操作
     *
     * @param uploadResult         结果
     * @param record               报告
     * @param recordUploadCallback 回调
     */
    private void completeTask(boolean uploadResult, Record record, RecordUploadCallback recordUploadCallback) {
        // 更新上传状态
        dbApi.updateRecord(record);

        // The callback runs on the upload thread after the database update, so it sees the saved
        // status.
        if (recordUploadCallback != null) {
            recordUploadCallback.onUploadFinish(uploadResult, record);
        }

        // 发送广播
        Intent intent = new Intent();
        intent.setAction(RECORD_UPLOAD_COMPLETE_ACTION);
        intent.putExtra("fileUniqueId", record.fileUniqueId);   // 文件 id
        intent.putExtra("serverFileId", record.serverFileId);   // 服务器文件 id
        // Sent through the application context on every attempt; receivers should check the
        // record's state rather than assume success.
        EcgOpenApi.getInstance().getAppContext().sendBroadcast(intent);
    }


    /**
     * 上传回调接口
     */
    protected interface RecordUploadCallback {
        /**
         * Called on the upload thread with the success flag and the record, whose status shows the
         * outcome.
         */
        void onUploadFinish(boolean result, Record record);
    }

    /**
     * 检查 未上传的报告
     */
    protected synchronized void checkNoUploadRecord() {
        // Only the preconditions run under the instance lock; the scan itself runs on a new
        // thread, so overlapping calls can still scan at the same time.
        EcgLog.e("checkNoUploadRecord", "检查 未上传的报告！");
        if (TextUtils.isEmpty(SdkPreference.getInstance().getLoginUserId())) {
            EcgLog.e("checkNoUploadRecord", "用户未登录，取消");
            return;
        }

        // Nothing is checked while a recording is in progress.
        if (EcgSdkHelper.isCollection()) {
            EcgLog.e("checkNoUploadRecord", "正在记录中，取消！");
            return;
        }
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // 查询未上传完毕的报告
                    final ArrayList<Record> recordArrayList = DBApi.getInstance().getAllRecordWithException(SdkPreference.getInstance().getLoginUserId());
                    if (recordArrayList.size() == 0) {
                        EcgLog.e("checkNoUploadRecord", "没有未上传记录！");
                        return;
                    }

                    for (int i = 0; i < recordArrayList.size(); i++) {


                        final Record record = recordArrayList.get(i);

                        // Status 11 records are rebuilt from their segment files before upload:
                        // repair, recompute duration, size and summary, save, then queue.
                        if (11 == record.dataFileStatus) {

                            FileLogUtil.info("checkNoUploadRecord", "发现异常中断的报告，开始处理！");
                            String fileFolder = EcgOpenApi.getInstance().getRootDir() + "/" + record.createRecordTime;

                            ArrayList<RecordItem> recordItems = DBApi.getInstance().getRecordItem(record.id);
                            // Without any segment entries there is no data to recover, so the
                            // record is deleted.
                            if (recordItems.size() == 0) {
                                record.dataFileStatus = 43;
                                EcgUtil.delRecordOfDB(record);
                                EcgUtil.delRecordOfLocalFile(record);
                                FileLogUtil.error("checkNoUploadRecord", "recordItems.size() == 0，删除异常且无法恢复的数据");
                                continue;
                            }


                            // 最后一段数据文件的最后修改时间，作为异常报告的最后一分钟数据采集时间
                            long errFileLastModifiedTime = 0;
                            try {

                                // The last segment's main file modification time stands in for the
                                // end of collection.
                                String errFileName = fileFolder + "/" + recordItems.get(recordItems.size() - 1).fileName;
                                // 1、文件当前最后修改时间
                                errFileLastModifiedTime = new File(errFileName + "_main.MED").lastModified();
                                // 2、MED文件恢复
                                MedFileWriter.repairFile(errFileName + "_main.MED");
                                MedFileWriter.repairFile(errFileName + "_trend.MED");

                            } catch (Exception e) {
                                // 恢复失败，文件可能已经坏掉

                                FileLogUtil.error("checkNoUploadRecord", e);
                            }

                            // File.lastModified gives 0 for a missing file, and an exception
                            // before that line also leaves 0. Such a record is skipped and left at
                            // status 11 for the next check.
                            if (errFileLastModifiedTime == 0) {
                                FileLogUtil.error("checkNoUploadRecord", "errFileLastModifiedTime == 0");
                                continue;
                            }


                            // Sums the sizes of all existing main and trend files. Below, duration
                            // becomes whole seconds by integer division, for example 90,500 ms
                            // after the start gives "90", and size becomes kilobytes, for example
                            // 2,560,000 bytes gives "2500".
                            long totalSize = 0;
                            for (RecordItem recordItem : recordItems) {

                                File fileMain = new File(fileFolder + "/" + recordItem.fileName + "_main.MED");
                                File fileTrend = new File(fileFolder + "/" + recordItem.fileName + "_trend.MED");


                                // 计算 文件尺寸
                                if (fileMain.exists() && fileMain.isFile())
                                    totalSize = totalSize + fileMain.length();

                                if (fileTrend.exists() && fileTrend.isFile())
                                    totalSize = totalSize + fileTrend.length();

                            }

                            // 计算 时长
                            // 报告时长 = 异常报告中最后一分钟数据采集的结束时间 - 报告采集开始时间
                            record.duration = (errFileLastModifiedTime - DateUtil.stringToLong(record.createRecordTime, "yyyyMMddHHmmss")) / 1000 + "";

                            // 计算 文件大小
                            record.size = totalSize / 1024 + "";

                            // ==> 状态修改为待上传
                            record.dataFileStatus = 12;

                            // If the statistics cannot be read, the summary fields keep their old
                            // values but the record is still saved and queued.
                            try {
                                String folder = EcgOpenApi.getInstance().getRootDir() + "/";
                                ReadRecord readRecord = new ReadRecord(record, folder);

                                int[] heartArr = readRecord.getHeartArr();
                                int[] algorithmArr = readRecord.getAlgorithmArr();

                                record.averageHeartRate = "" + readRecord.getAverageRate();//平均心率
                                record.normalRange = "" + heartArr[0];//正常范围
                                record.suspectedRisk = "" + (algorithmArr[1] + algorithmArr[2]);//疑似风险
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            // Saved before put(), which runs canUpload again, so a recovered
                            // record shorter than 5 seconds is deleted there.
                            DBApi.getInstance().updateRecord(record);
                            FileLogUtil.info("checkNoUploadRecord", "异常报告处理完成，立即上传: \n Record:" + record.toString());

                            // 立即上传
                            put(record);

                        } else if (12 == record.dataFileStatus ||
                                42 == record.dataFileStatus) {
                            // Records with status 12 or 42 are queued unchanged.
                            EcgLog.e("发现 未上传 或 上传失败 的记录，立即上传");
                            // 立即上传
                            put(recordArrayList.get(i));
                        } else if (43 == record.dataFileStatus) {
                            // 删除
                            EcgUtil.delRecordOfDB(record);
                            // Records already marked 43 are removed from both the database and
                            // local storage.
                            EcgUtil.delRecordOfLocalFile(record);

                        }
                    }

                } catch (Exception e) {
                    // Any exception ends the scan, and the remaining records wait for the next
                    // call.
                    FileLogUtil.error("", e);
                }
                FileLogUtil.commit();
            }
        }.start();
    }


}
