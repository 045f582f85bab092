/*
 * Wraps one writable SQLiteDatabase opened through DatabaseHelper and passes queries, inserts,
 * updates and deletes straight through to it. The handle is opened in the constructor and stays
 * open until close, and each returned Cursor is owned by the caller, who has to close it.
 */
package com.calnenex.osdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Database {
    private DatabaseHelper mDbHelper = null;
    private SQLiteDatabase mDb = null;

    public Database(Context context) {
        mDbHelper = new DatabaseHelper(context);
        mDb = mDbHelper.getWritableDatabase();
    }

    /**
     * Closes the handle only if it is still open, then drops the helper; any exception is printed
     * and not rethrown.
     */
    public void close() {
        try {
            if (mDb.isOpen()) {
                mDb.close();
            }
            mDbHelper = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 单条件查询
     *
     * @return cur
     */
    public Cursor query(String tableName, String orderField, String condVal, String order) {
        // orderField is the column tested for equality with condVal, which is bound as ? rather
        // than pasted into the SQL, and order is passed as the ORDER BY clause.
        Cursor cur = mDb.query(tableName, null, " " + orderField + "=? ", new String[]{condVal}, null, null, order);
        return cur;
    }

    public Cursor query(String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        Cursor cur = mDb.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        return cur;
    }

    /**
     * 单条件查询
     *
     * @return cur
     */
    public Cursor query(String tableName, String orderField, String condVal) {
        // Same equality filter with no ordering; e.g. orderField "md5" and condVal "abc" give the
        // selection " md5=? " with "abc" bound to it.
        String selection = " " + orderField + "=? ";
        String[] selectionArgs = new String[]{condVal};
        Cursor cur = mDb.query(tableName, null, selection, selectionArgs, null, null, null);
        return cur;
    }


    /**
     * 全表查询
     *
     * @return cur
     */
    public Cursor query(String tableName) {
        Cursor cur = mDb.query(tableName, null, null, null, null, null, null);
        return cur;
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        Cursor cur = mDb.rawQuery(sql, selectionArgs);
        return cur;
    }

    public Cursor query(String tableName, String[] columns, String selection, String[] selectionArgs) {
        Cursor cur = mDb.query(tableName, columns, selection, selectionArgs, null, null, null);
        return cur;
    }

    /**
     * Returns the new row id, or -1 when the insert fails; the null argument is the null-column
     * hack, so an empty ContentValues is not turned into an all-null row.
     */
    public long insert(String tableName, ContentValues values) {
        return mDb.insert(tableName, null, values);
    }

    /**
     * Returns the number of rows changed, 0 when the where clause matches nothing.
     */
    public long update(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
        return mDb.update(tableName, values, whereClause, whereArgs);
    }

    public void delete(String tableName, String whereClause, String[] whereArgs) {
        mDb.delete(tableName, whereClause, whereArgs);
    }

    /**
     * A null where clause deletes every row but keeps the table and its schema.
     */
    public void clearTable(String tableName) {
        mDb.delete(tableName, null, null);
    }
}
