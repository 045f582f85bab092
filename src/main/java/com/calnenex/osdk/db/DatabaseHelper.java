/*
 * Creates and upgrades the SQLite database that holds the ECG tables. It builds each table as a
 * Table object filled with Column and IntegerColumn definitions, then runs the CREATE statement
 * that Table generates. Android calls onCreate when the database file is first made, and onUpgrade
 * when the stored version is lower than VERSION. An upgrade throws away both tables and builds
 * them again, so rows saved under an older schema are discarded rather than migrated.
 */
package com.calnenex.osdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calnenex.osdk.db.Column.Type;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

	public static final String DB_NAME = "mhealth365-osdk.db";//数据库名称
	
	public static final int VERSION = 2;
	
	private static final String TAG = "DatabaseHelper";
	
	List<Table> tables = new ArrayList<Table>();
	
	public DatabaseHelper(Context context) {
		// The null cursor factory selects the default cursors; DB_NAME and VERSION decide which
		// file is opened and whether onUpgrade runs.
		super(context, DB_NAME, null, VERSION);
	}

	public void addTable(Table table) {
		tables.add(table);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		initTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Whenever oldVersion is below 2, both tables are dropped and recreated, and their data is
		// lost.
		if (oldVersion < VERSION) {
			// These names must match Table.ECGRecord and Table.ECGRecordItem, because initTable
			// issues plain "create table" statements with no "if not exists". A leftover table
			// would make that create fail.
			db.execSQL("drop table if exists " + " [ecgRecord]");
			db.execSQL("drop table if exists " + " [ecgRecordItem]");
			initTable(db);
		}
	}

	/**
	 * Columns are added in the order they appear in the table, and each table gets an
	 * auto-increment integer primary key "_id". Running this twice on the same database fails
	 * because both creates are unconditional.
	 */
	private void initTable(SQLiteDatabase db) {
		Table ecgRecord = new Table(Table.ECGRecord);
		IntegerColumn id = new IntegerColumn("_id");
		id.setAutoIncrement(true);
		id.setPrimaryKey(true);
		ecgRecord.addColumn(id);
		ecgRecord.addColumn(new Column("userId", Type.STRING));
		ecgRecord.addColumn(new Column("deviceId", Type.STRING));
		ecgRecord.addColumn(new Column("isFromServer", Type.INTEGER));
		ecgRecord.addColumn(new Column("createRecordTime", Type.STRING));
		ecgRecord.addColumn(new Column("duration", Type.STRING));
		ecgRecord.addColumn(new Column("size", Type.STRING));
		ecgRecord.addColumn(new Column("sendStatus", Type.INTEGER));
		ecgRecord.addColumn(new Column("sendTime", Type.STRING));
		ecgRecord.addColumn(new Column("sendRepaly", Type.STRING));
		ecgRecord.addColumn(new Column("averageHeartRate", Type.STRING));
		ecgRecord.addColumn(new Column("normalRange", Type.STRING));
		ecgRecord.addColumn(new Column("suspectedRisk", Type.STRING));
		ecgRecord.addColumn(new Column("uploadTime", Type.STRING));
		ecgRecord.addColumn(new Column("dataUrl", Type.STRING));
		ecgRecord.addColumn(new Column("dataFileStatus", Type.INTEGER));
		ecgRecord.addColumn(new Column("md5", Type.STRING));
		ecgRecord.addColumn(new Column("diagnoseId", Type.STRING));
		ecgRecord.addColumn(new Column("serverFileId", Type.STRING));
		ecgRecord.addColumn(new Column("fileUniqueId", Type.STRING));
		db.execSQL(ecgRecord.getCreateString());

		// recordId is stored as a text column, and no foreign-key constraint to ecgRecord is
		// declared.
		Table ecgRecordItem = new Table(Table.ECGRecordItem);
		IntegerColumn id_item = new IntegerColumn("_id");
		id_item.setAutoIncrement(true);
		id_item.setPrimaryKey(true);
		ecgRecordItem.addColumn(id_item);
		ecgRecordItem.addColumn(new Column("recordId", Type.STRING));
		ecgRecordItem.addColumn(new Column("fileName", Type.STRING));
		ecgRecordItem.addColumn(new Column("fileTime", Type.STRING));
		ecgRecordItem.addColumn(new Column("fileNum", Type.INTEGER));
		db.execSQL(ecgRecordItem.getCreateString());
	}
}
