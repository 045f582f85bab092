/*
 * Stores ECG recording metadata and its per-file items in two SQLite tables, ecgRecord and
 * ecgRecordItem, through one shared Database. A single instance is created lazily from the app
 * context held by EcgOpenApi, and the record methods lock on it so inserts, updates, reads and
 * deletes do not interleave. Records are written from Record fields into ContentValues and read
 * back by copying every column from a Cursor; each read then rebuilds fileName from the creation
 * time and fileUniqueId and loads the record's items by its _id. The isFromServer flag is stored
 * inverted, with 0 meaning true and 1 meaning false.
 */
package com.calnenex.osdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.calnenex.osdk.EcgOpenApi;
import com.calnenex.osdk.beans.Record;
import com.calnenex.osdk.beans.RecordItem;
import com.calnenex.osdk.util.DateUtil;

import java.util.ArrayList;

public class DBApi {

    /**
     * volatile so a thread that sees a non-null instance also sees the fully built DBApi and its
     * open Database.
     */
    private static volatile DBApi instance = null;
    /**
     * Opened once in the constructor and kept for the life of the singleton; every method here
     * goes through it.
     */
    private Database mDb = null;

    private DBApi(Context context) {
        mDb = new Database(context);
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each building a Database. EcgOpenApi
     * must already hold an app context before the first call.
     */
    public static DBApi getInstance() {
        if (instance == null) {
            synchronized (DBApi.class) {
                if (instance == null) {
                    instance = new DBApi(EcgOpenApi.getInstance().getAppContext());
                }
            }
        }
        return instance;
    }

    /**
     * Hands out the shared Database, so statements run through it are not covered by this class's
     * lock.
     */
    public Database getDatabase() {
        return mDb;
    }

    /**
     * 插入记录
     *
     * @param record
     */
    public synchronized Record insertRecord(Record record, boolean fromServer) {
        // Copies every Record field into one row, with a null field stored as SQL null. Returns
        // null when the insert fails, otherwise the same Record object with id and fileName filled
        // in.
        ContentValues values = new ContentValues();
        values.put(Column.RECORD_DEVICE_ID, record.deviceId);
        values.put(Column.RECORD_createRecordTime, record.createRecordTime);
        values.put(Column.RECORD_duration, record.duration);
        values.put(Column.RECORD_uid, record.uid);
        values.put(Column.RECORD_size, record.size);
        values.put(Column.RECORD_sendTime, record.sendTime);
        values.put(Column.RECORD_sendRepaly, record.sendRepaly);
        values.put(Column.RECORD_fileUniqueId, record.fileUniqueId);
        values.put(Column.RECORD_averageHeartRate, record.averageHeartRate);
        values.put(Column.RECORD_normalRange, record.normalRange);
        values.put(Column.RECORD_suspectedRisk, record.suspectedRisk);
        values.put(Column.RECORD_uploadTime, record.uploadTime);
        values.put(Column.RECORD_dataUrl, record.dataUrl);
        values.put(Column.RECORD_dataFileStatus, record.dataFileStatus);
        values.put(Column.RECORD_md5, record.md5);
        values.put(Column.RECORD_serverFileId, record.serverFileId);
        values.put(Column.RECORD_diagnoseId, record.diagnoseId);
        // Stored inverted: fromServer true writes 0 and false writes 1, the mapping the read
        // methods undo.
        values.put(Column.RECORD_isFromServer, fromServer ? 0 : 1);

        // insert returns the new row id as a long, or -1 on failure; the cast to int keeps -1 as
        // -1, so the check below still sees a failure.
        int id = (int) mDb.insert("ecgRecord", values);
        if (id == -1) {
            return null;
        } else {
            // The row id becomes the record id as a string, e.g. row 7 gives "7", which later
            // serves as recordId for its items and as the key in updateRecord and removeRecord.
            record.id = id + "";
            // fileName is not stored; it is the creation time formatted by DateUtil with mode 2, a
            // hyphen, then fileUniqueId, and every read method rebuilds it the same way.
            record.fileName = DateUtil.formatShowLocalTimeBack(record.createRecordTime, 2) + "-" + record.fileUniqueId;
            return record;
        }
    }

    /**
     * 根据文件下标插入数据
     *
     * @param recordItem
     */
    public void insertRecordItem(RecordItem recordItem) {
        // Takes no lock and returns nothing, so the row id from insert is discarded.
        // recordItem.recordId must be the owning record's _id for getRecordItem and removeRecord
        // to find this row.
        ContentValues values = new ContentValues();
        values.put(Column.RecordItem_recordId, recordItem.recordId);
        values.put(Column.RecordItem_fileName, recordItem.fileName);
        values.put(Column.RecordItem_fileTime, recordItem.fileTime);
        values.put(Column.RecordItem_fileNum, recordItem.fileNum);
        mDb.insert("ecgRecordItem", values);
    }

    /**
     * Returns one record's items ordered by fileNum ascending, e.g. stored fileNum values 3, 1, 2
     * come back as 1, 2, 3; an id with no items gives an empty list. It takes no lock itself and
     * is called from inside the locked read methods.
     */
    public ArrayList<RecordItem> getRecordItem(String recordId) {
        ArrayList<RecordItem> recordItems = new ArrayList<RecordItem>();
        String sql = "select * from ecgRecordItem where " + Column.RecordItem_recordId + " = ? order by " + Column.RecordItem_fileNum + " asc";
        Cursor cur = mDb.rawQuery(sql, new String[]{String.valueOf(recordId)});
        while (cur.moveToNext()) {
            RecordItem item = new RecordItem();
            // The integer _id is turned into a string to match the String id fields of the beans.
            item.id = cur.getInt(cur.getColumnIndex(Column.ID)) + "";
            item.recordId = cur.getString(cur.getColumnIndex(Column.RecordItem_recordId));
            item.fileName = cur.getString(cur.getColumnIndex(Column.RecordItem_fileName));
            item.fileTime = cur.getString(cur.getColumnIndex(Column.RecordItem_fileTime));
            item.fileNum = cur.getInt(cur.getColumnIndex(Column.RecordItem_fileNum));
            recordItems.add(item);
        }
        cur.close();
        return recordItems;
    }

    /**
     * 更新记录
     *
     * @param entity
     */
    public synchronized void updateRecord(Record entity) {
        // Builds a partial update: a text field equal to the empty string is left out, so that
        // column keeps its stored value, while a null field does not equal "" and is written as
        // null.
        ContentValues values = new ContentValues();
        if (!"".equals(entity.deviceId)) {
            values.put(Column.RECORD_DEVICE_ID, entity.deviceId);
        }
        if (!"".equals(entity.createRecordTime)) {
            values.put(Column.RECORD_createRecordTime, entity.createRecordTime);
        }
        if (!"".equals(entity.duration)) {
            values.put(Column.RECORD_duration, entity.duration);
        }
        if (!"".equals(entity.uid)) {
            values.put(Column.RECORD_uid, entity.uid);
        }
        if (!"".equals(entity.size)) {
            values.put(Column.RECORD_size, entity.size);
        }
        if (!"".equals(entity.sendTime)) {
            values.put(Column.RECORD_sendTime, entity.sendTime);
        }
        if (!"".equals(entity.sendRepaly)) {
            values.put(Column.RECORD_sendRepaly, entity.sendRepaly);
        }
        if (!"".equals(entity.fileUniqueId)) {
            values.put(Column.RECORD_fileUniqueId, entity.fileUniqueId);
        }
        if (!"".equals(entity.averageHeartRate)) {
            values.put(Column.RECORD_averageHeartRate, entity.averageHeartRate);
        }
        if (!"".equals(entity.normalRange)) {
            values.put(Column.RECORD_normalRange, entity.normalRange);
        }
        if (!"".equals(entity.suspectedRisk)) {
            values.put(Column.RECORD_suspectedRisk, entity.suspectedRisk);
        }
        if (!"".equals(entity.uploadTime)) {
            values.put(Column.RECORD_uploadTime, entity.uploadTime);
        }
        if (!"".equals(entity.dataUrl)) {
            values.put(Column.RECORD_dataUrl, entity.dataUrl);
        }
        if (!"".equals(entity.md5)) {
            values.put(Column.RECORD_md5, entity.md5);
        }
        if (!"".equals(entity.serverFileId)) {
            values.put(Column.RECORD_serverFileId, entity.serverFileId);
        }
        if (!"".equals(entity.diagnoseId)) {
            values.put(Column.RECORD_diagnoseId, entity.diagnoseId);
        }

        // isFromServer and dataFileStatus are written on every update, with the same inverted flag
        // as insertRecord: true becomes 0 and false becomes 1.
        if (entity.isFromServer) {
            values.put(Column.RECORD_isFromServer, 0);
        } else {
            values.put(Column.RECORD_isFromServer, 1);
        }
        values.put(Column.RECORD_dataFileStatus, entity.dataFileStatus);
        // Refreshes the in-memory fileName from the entity's own fields; it is not part of the
        // update.
        entity.fileName = DateUtil.formatShowLocalTimeBack(entity.createRecordTime, 2) + "-" + entity.fileUniqueId;
        // Matches the row by entity.id, the _id string set by insertRecord or a read; when no row
        // has that id, nothing changes.
        mDb.update("ecgRecord", values, "_id=? ", new String[]{entity.id});
    }

    /**
     * Looks a record up by fileUniqueId. When no row matches, a new empty Record is returned
     * rather than null, so callers must check its fields. When several rows match, each pass
     * overwrites the same object and the last row wins.
     */
    public Record getRecord(String fileUniqueId) {
        synchronized (this) {
            Record record = new Record();

            // Resolves to the columns-and-selection overload; null columns selects all of them,
            // and the id is bound as the ? argument.
            Cursor cur = mDb.query("ecgRecord", null, "" + Column.RECORD_fileUniqueId + "=? ", new String[]{fileUniqueId});

            while (cur.moveToNext()) {
                record.id = cur.getInt(cur.getColumnIndex(Column.ID)) + "";
                record.deviceId = cur.getString(cur.getColumnIndex(Column.RECORD_DEVICE_ID));
                record.createRecordTime = cur.getString(cur.getColumnIndex(Column.RECORD_createRecordTime));
                record.duration = cur.getString(cur.getColumnIndex(Column.RECORD_duration));
                record.uid = cur.getString(cur.getColumnIndex(Column.RECORD_uid));
                record.size = cur.getString(cur.getColumnIndex(Column.RECORD_size));
                record.sendTime = cur.getString(cur.getColumnIndex(Column.RECORD_sendTime));
                record.sendRepaly = cur.getString(cur.getColumnIndex(Column.RECORD_sendRepaly));
                record.fileUniqueId = cur.getString(cur.getColumnIndex(Column.RECORD_fileUniqueId));
                record.averageHeartRate = cur.getString(cur.getColumnIndex(Column.RECORD_averageHeartRate));
                record.normalRange = cur.getString(cur.getColumnIndex(Column.RECORD_normalRange));
                record.suspectedRisk = cur.getString(cur.getColumnIndex(Column.RECORD_suspectedRisk));
                record.uploadTime = cur.getString(cur.getColumnIndex(Column.RECORD_uploadTime));
                record.dataUrl = cur.getString(cur.getColumnIndex(Column.RECORD_dataUrl));
                record.dataFileStatus = cur.getInt(cur.getColumnIndex(Column.RECORD_dataFileStatus));
                record.md5 = cur.getString(cur.getColumnIndex(Column.RECORD_md5));
                record.serverFileId = cur.getString(cur.getColumnIndex(Column.RECORD_serverFileId));
                record.diagnoseId = cur.getString(cur.getColumnIndex(Column.RECORD_diagnoseId));
                // Undoes the inverted flag: 0 reads back as true and any other value as false.
                if (cur.getInt(cur.getColumnIndex(Column.RECORD_isFromServer)) == 0) {
                    record.isFromServer = true;
                } else {
                    record.isFromServer = false;
                }

                record.fileName = DateUtil.formatShowLocalTimeBack(record.createRecordTime, 2) + "-" + record.fileUniqueId;
                // getRecordItem runs under the lock already held here, which Java allows because
                // the lock is reentrant.
                record.recordItems = getRecordItem(record.id);

            }

            cur.close();
            return record;
        }
    }

    /**
     * True when at least one ecgRecord row has a null or empty userId; false when none does or the
     * table is empty.
     */
    public synchronized boolean isRecord() {
        boolean value = false;
        String sql = "select * from ecgRecord where (userId is null or userId= \"\");";
        Cursor cur = mDb.rawQuery(sql, null);
        while (cur.moveToNext()) {
            value = true;
        }
        cur.close();
        return value;
    }

    /**
     * An empty uid returns an empty list without touching the database. Otherwise that user's rows
     * come back ordered by createRecordTime descending, each with its items loaded.
     */
    public ArrayList<Record> getAllRecord(String uid) {
        synchronized (this) {
            ArrayList<Record> records = new ArrayList<Record>();
            if (!"".equals(uid)) {
                String sql = "select * from ecgRecord where userId = ? order by createRecordTime desc;";
                Cursor cur = mDb.rawQuery(sql, new String[]{String.valueOf(uid)});
                while (cur.moveToNext()) {
                    Record record = new Record();
                    record.id = cur.getInt(cur.getColumnIndex(Column.ID)) + "";
                    record.deviceId = cur.getString(cur.getColumnIndex(Column.RECORD_DEVICE_ID));
                    record.createRecordTime = cur.getString(cur.getColumnIndex(Column.RECORD_createRecordTime));
                    record.duration = cur.getString(cur.getColumnIndex(Column.RECORD_duration));
                    record.uid = cur.getString(cur.getColumnIndex(Column.RECORD_uid));
                    record.size = cur.getString(cur.getColumnIndex(Column.RECORD_size));
                    record.sendTime = cur.getString(cur.getColumnIndex(Column.RECORD_sendTime));
                    record.sendRepaly = cur.getString(cur.getColumnIndex(Column.RECORD_sendRepaly));
                    record.fileUniqueId = cur.getString(cur.getColumnIndex(Column.RECORD_fileUniqueId));
                    record.averageHeartRate = cur.getString(cur.getColumnIndex(Column.RECORD_averageHeartRate));
                    record.normalRange = cur.getString(cur.getColumnIndex(Column.RECORD_normalRange));
                    record.suspectedRisk = cur.getString(cur.getColumnIndex(Column.RECORD_suspectedRisk));
                    record.uploadTime = cur.getString(cur.getColumnIndex(Column.RECORD_uploadTime));
                    record.dataUrl = cur.getString(cur.getColumnIndex(Column.RECORD_dataUrl));
                    record.dataFileStatus = cur.getInt(cur.getColumnIndex(Column.RECORD_dataFileStatus));
                    record.md5 = cur.getString(cur.getColumnIndex(Column.RECORD_md5));
                    record.serverFileId = cur.getString(cur.getColumnIndex(Column.RECORD_serverFileId));
                    record.diagnoseId = cur.getString(cur.getColumnIndex(Column.RECORD_diagnoseId));
                    if (cur.getInt(cur.getColumnIndex(Column.RECORD_isFromServer)) == 0) {
                        record.isFromServer = true;
                    } else {
                        record.isFromServer = false;
                    }
                    record.fileName = DateUtil.formatShowLocalTimeBack(record.createRecordTime, 2) + "-" + record.fileUniqueId;
                    record.recordItems = getRecordItem(record.id);
                    records.add(record);
                }

                cur.close();
            }
            return records;
        }
    }

    /**
     * Like getAllRecord(uid) but leaves out rows whose dataFileStatus is 41, and it does not
     * return early on an empty uid, so an empty uid is matched literally against userId.
     */
    public ArrayList<Record> getAllRecordWithException(String uid) {
        synchronized (this) {
            ArrayList<Record> records = new ArrayList<Record>();
            String sql = "select * from ecgRecord where userId = ? and dataFileStatus != '41' order by createRecordTime desc";
            Cursor cur = mDb.rawQuery(sql, new String[]{String.valueOf(uid)});
            while (cur.moveToNext()) {
                Record record = new Record();
                record.id = cur.getInt(cur.getColumnIndex(Column.ID)) + "";
                record.deviceId = cur.getString(cur.getColumnIndex(Column.RECORD_DEVICE_ID));
                record.createRecordTime = cur.getString(cur.getColumnIndex(Column.RECORD_createRecordTime));
                record.duration = cur.getString(cur.getColumnIndex(Column.RECORD_duration));
                record.uid = cur.getString(cur.getColumnIndex(Column.RECORD_uid));
                record.size = cur.getString(cur.getColumnIndex(Column.RECORD_size));
                record.sendTime = cur.getString(cur.getColumnIndex(Column.RECORD_sendTime));
                record.sendRepaly = cur.getString(cur.getColumnIndex(Column.RECORD_sendRepaly));
                record.fileUniqueId = cur.getString(cur.getColumnIndex(Column.RECORD_fileUniqueId));
                record.averageHeartRate = cur.getString(cur.getColumnIndex(Column.RECORD_averageHeartRate));
                record.normalRange = cur.getString(cur.getColumnIndex(Column.RECORD_normalRange));
                record.suspectedRisk = cur.getString(cur.getColumnIndex(Column.RECORD_suspectedRisk));
                record.uploadTime = cur.getString(cur.getColumnIndex(Column.RECORD_uploadTime));
                record.dataUrl = cur.getString(cur.getColumnIndex(Column.RECORD_dataUrl));
                record.dataFileStatus = cur.getInt(cur.getColumnIndex(Column.RECORD_dataFileStatus));
                record.md5 = cur.getString(cur.getColumnIndex(Column.RECORD_md5));
                record.serverFileId = cur.getString(cur.getColumnIndex(Column.RECORD_serverFileId));
                record.diagnoseId = cur.getString(cur.getColumnIndex(Column.RECORD_diagnoseId));
                if (cur.getInt(cur.getColumnIndex(Column.RECORD_isFromServer)) == 0) {
                    record.isFromServer = true;
                } else {
                    record.isFromServer = false;
                }
                record.fileName = DateUtil.formatShowLocalTimeBack(record.createRecordTime, 2) + "-" + record.fileUniqueId;
                record.recordItems = getRecordItem(record.id);
                records.add(record);
            }

            cur.close();

            return records;
        }
    }

    /**
     * Both wrappers already hold the lock, and getAllRecordByOrder takes it again on the same
     * object, which the reentrant lock allows.
     */
    public synchronized ArrayList<Record> getAllRecordByAsc() {
        return getAllRecordByOrder("asc");
    }

    public synchronized ArrayList<Record> getAllRecord() {
        return getAllRecordByOrder("desc");
    }

    /**
     * aor is spliced into the SQL text as the ORDER BY direction, so it must be asc or desc, as
     * the two wrappers pass. Unlike the uid versions, this returns rows for every user.
     */
    public ArrayList<Record> getAllRecordByOrder(String aor) {
        synchronized (this) {
            ArrayList<Record> records = new ArrayList<Record>();

            String sql = "select * from ecgRecord order by createRecordTime " + aor + ";";

            Cursor cur = mDb.rawQuery(sql, null);
            while (cur.moveToNext()) {
                Record record = new Record();
                record.id = cur.getInt(cur.getColumnIndex(Column.ID)) + "";
                record.deviceId = cur.getString(cur.getColumnIndex(Column.RECORD_DEVICE_ID));
                record.createRecordTime = cur.getString(cur.getColumnIndex(Column.RECORD_createRecordTime));
                record.duration = cur.getString(cur.getColumnIndex(Column.RECORD_duration));
                record.uid = cur.getString(cur.getColumnIndex(Column.RECORD_uid));
                record.size = cur.getString(cur.getColumnIndex(Column.RECORD_size));
                record.sendTime = cur.getString(cur.getColumnIndex(Column.RECORD_sendTime));
                record.sendRepaly = cur.getString(cur.getColumnIndex(Column.RECORD_sendRepaly));

                record.fileUniqueId = cur.getString(cur.getColumnIndex(Column.RECORD_fileUniqueId));
                record.averageHeartRate = cur.getString(cur.getColumnIndex(Column.RECORD_averageHeartRate));
                record.normalRange = cur.getString(cur.getColumnIndex(Column.RECORD_normalRange));
                record.suspectedRisk = cur.getString(cur.getColumnIndex(Column.RECORD_suspectedRisk));
                record.uploadTime = cur.getString(cur.getColumnIndex(Column.RECORD_uploadTime));

                record.dataUrl = cur.getString(cur.getColumnIndex(Column.RECORD_dataUrl));
                record.dataFileStatus = cur.getInt(cur.getColumnIndex(Column.RECORD_dataFileStatus));
                record.md5 = cur.getString(cur.getColumnIndex(Column.RECORD_md5));
                record.serverFileId = cur.getString(cur.getColumnIndex(Column.RECORD_serverFileId));
                record.diagnoseId = cur.getString(cur.getColumnIndex(Column.RECORD_diagnoseId));
                if (cur.getInt(cur.getColumnIndex(Column.RECORD_isFromServer)) == 0) {
                    record.isFromServer = true;
                } else {
                    record.isFromServer = false;
                }

                record.fileName = DateUtil.formatShowLocalTimeBack(record.createRecordTime, 2) + "-" + record.fileUniqueId;

                record.recordItems = getRecordItem(record.id);

                records.add(record);
            }

            cur.close();
            return records;
        }
    }

    /**
     * Deletes the record row and then its items, whose recordId holds the same _id string; the two
     * deletes run as separate statements under one lock.
     */
    public synchronized void removeRecord(String id) {
        mDb.delete("ecgRecord", "_id=?", new String[]{id});
        mDb.delete("ecgRecordItem", Column.RecordItem_recordId + "=?", new String[]{id});
    }
}
