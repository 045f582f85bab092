/*
 * Keeps one in-progress recording in a static field and drives its database row through start,
 * segment and finish. createRecord builds and inserts the row. addRecordItem stores each segment,
 * and also keeps it in memory while a record is open. finishRecord checks the lower layer's
 * FileRecord, writes the final duration, size and status, then clears the field. Calls are
 * expected in that order, and finishRecord returns null when no record was created first.
 */
package com.calnenex.osdk.sdkUtils;

import com.calnenex.osdk.beans.Record;
import com.calnenex.osdk.beans.RecordItem;
import com.calnenex.osdk.db.DBApi;
import com.calnenex.osdk.util.DateUtil;
import com.calnenex.osdk.util.FileLogUtil;
import com.calnenex.osdk.util.SdkPreference;
import com.valbedor.file.FileRecord;

import java.util.ArrayList;
import java.util.UUID;

/**
 * 采集数据 一些小方法
 */
public class EcgCollectHelper {
    private static final String TAG = EcgCollectHelper.class.getSimpleName();

    /**
     * The single open recording shared by all three methods; null means none is open, and
     * createRecord overwrites it without finishing an earlier one.
     */
    private static Record mRecord;

    protected static Record createRecord() {
        mRecord = new Record();
        mRecord.uid = SdkPreference.getInstance().getLoginUserId();
        mRecord.deviceId = EcgSdkHelper.getController().getMyDevice().getSn();
        // Status 11 marks the row as started; finishRecord switches it to 12 on success.
        mRecord.dataFileStatus = 11;// 开始记录
        mRecord.createRecordTime = DateUtil.formatShowLocalTime("" + System.currentTimeMillis(), 1);
        mRecord.fileUniqueId = UUID.randomUUID().toString();// 随机一个
        mRecord.duration = "" + 0;// 时长
        mRecord.size = "0";
        // EcgSdkHelper.startRecord parses the returned record's id as the numeric recordId passed
        // to the controller.
        return DBApi.getInstance().insertRecord(mRecord, false);
    }

    protected static void addRecordItem(RecordItem item) {
        // The in-memory list is only kept while a record is open, but the item below is written to
        // the database either way.
        if (mRecord != null) {
            if (mRecord.recordItems == null) {
                mRecord.recordItems = new ArrayList<RecordItem>();
            }
            mRecord.recordItems.add(item);
        }
        // 入库
        DBApi.getInstance().insertRecordItem(item);
    }

    protected static Record finishRecord(FileRecord record) {
        // Each failure path here and below deletes the database row keyed by the FileRecord's
        // recordId and returns null instead of a record.
        if ((mRecord == null) || (record == null)) {
            FileLogUtil.error(TAG, "此记录有问题! mRecord == null || record == null");
            if (record != null) {
                DBApi.getInstance().removeRecord(String.valueOf(record.recordId));// 此条记录没用，删除
            }
            return null;
        }
        if (record.items == null || record.items.isEmpty() || record.items.get(0) == null) {
            FileLogUtil.error(TAG, "此记录有问题! record.items == null || record.items.get(0) == null");
            DBApi.getInstance().removeRecord(String.valueOf(record.recordId));// 此条记录没用，删除
            return null;
        }
        if (record.duration <= 0) {
            FileLogUtil.error(TAG, "此记录有问题! record.duration <= 0");
            DBApi.getInstance().removeRecord(String.valueOf(record.recordId));// 此条记录没用，删除
            return null;
        }
        mRecord.duration = "" + record.duration;
        mRecord.dataFileStatus = 12;// 结束记录
        mRecord.size = String.valueOf(record.size);

        // 内存中没有记录片段时，从数据库读取
        if (mRecord.recordItems == null || mRecord.recordItems.size() == 0) {
            mRecord.recordItems = DBApi.getInstance().getRecordItem(mRecord.id);
        }

        DBApi.getInstance().updateRecord(mRecord);
        // Clearing the field before returning means a second finishRecord without a new
        // createRecord fails the null check above.
        Record temp = mRecord;
        mRecord = null;
        return temp;
    }
}
