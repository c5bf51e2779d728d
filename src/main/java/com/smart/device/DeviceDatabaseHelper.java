/*
 * Owns the SQLite file device.db with four tables (devices, their alerts, members and test
 * states), each tied to a device by its device_id text. Tables are built on first open and rebuilt
 * empty on any version change. The write methods each wrap one statement in a transaction. Rows
 * are matched by device_id and, for alerts, also by the exact start and end time text.
 */
package com.smart.device;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DeviceDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Raising this value makes the next open run onUpgrade, which discards every stored row.
	 */
	private static int DATABASE_VERSION = 3;
	private String logTag = "smarttt.DatabaseHelper";
	public final String deviceTable = "device_table";
	public final String alertTable = "device_alert";
	public final String memberTable = "device_member";
	public final String testTable = "device_test";
	public final String idColumn = "_id";
	public final String deviceIdColumn = "device_id";
	public final String nameColumn = "name";
	public final String stateColumn = "state";
	public final String batteryColumn = "battery";
	public final String callColumn = "call";
	public final String masterColumn = "master";
	public final String longitudeColumn = "longitude";
	public final String latitudeColumn = "latitude";
	public final String deviceTypeColumn = "type";
	public final String ssidColumn = "ssid";
	public final String homeStateColumn = "home_state";
	public final String onlineColumn = "online";
	public final String startTimeColumn = "start_time";
	public final String endTimeColumn = "end_time";
	/**
	 * Same column name as deviceTypeColumn; they live in different tables, so they do not clash.
	 */
	public final String alertTypeColumn = "type";
	public final String atHomeColumn = "at_home";
	public final String weekColumn = "week";
	public final String memberColumn = "member";
	public final String remarkColumn = "remark";
	public final String testStateColumn = "test_state";

	public DeviceDatabaseHelper(Context context) {
		// Opening is deferred: the file is created or upgraded on the first getWritableDatabase
		// call.
		super(context, "device.db", null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createDeviceTable(db);
		createAlertTable(db);
		createMemberTable(db);
		createTestTable(db);
	}

	private void createDeviceTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + deviceTable + " ( " + idColumn
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + deviceIdColumn
				+ " VARCHAR[16], " + nameColumn + " VARCHAR[40], "
				+ stateColumn + " INTEGER, " + batteryColumn + " INTEGER, "
				+ callColumn + " INTEGER, " + longitudeColumn + " FLOAT, "
				+ latitudeColumn + " FLOAT, " + masterColumn + " VARCHAR[20], "
				+ homeStateColumn + " INTEGER, " + deviceTypeColumn + " INTEGER, "
				+ ssidColumn + " VARCHAR[32],"
				+ onlineColumn + " INTEGER" + ")");
	}

	/**
	 * Without a value, start_time and end_time default to SQLite's CURRENT_TIME text, HH:MM:SS in
	 * UTC. updateAlert and deleteAlert match these columns by exact text, so callers must store
	 * and pass the same format.
	 */
	private void createAlertTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + alertTable + " ( " + idColumn
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + deviceIdColumn
				+ " VARCHAR[16], " + startTimeColumn
				+ " DATETIME DEFAULT CURRENT_TIME, " + endTimeColumn
				+ " DATETIME DEFAULT CURRENT_TIME, " + alertTypeColumn
				+ " INTEGER, " + atHomeColumn + " INTEGER," + weekColumn + " VARCHAR[8]" + ")");
	}

	private void createMemberTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + memberTable + " ( " + idColumn
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + deviceIdColumn
				+ " VARCHAR[16], " + memberColumn + " VARCHAR[20], "
				+ remarkColumn + " VARCHAR[20]" + ")");
	}

	private void createTestTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + testTable + " ( " + idColumn
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + deviceIdColumn
				+ " VARCHAR[16], " + testStateColumn
				+ " INTEGER" + ")");
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		Log.v(logTag, "opened database device.db");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(logTag, "upgrade from version " + oldVersion + " to version "
				+ newVersion);
		// Drops rather than migrates, so an upgrade from any older version, for example 2 to 3,
		// leaves all four tables empty.
		db.execSQL("DROP TABLE IF EXISTS " + deviceTable);
		db.execSQL("DROP TABLE IF EXISTS " + alertTable);
		db.execSQL("DROP TABLE IF EXISTS " + memberTable);
		db.execSQL("DROP TABLE IF EXISTS " + testTable);
		createDeviceTable(db);
		createAlertTable(db);
		createMemberTable(db);
		createTestTable(db);
	}

	public void insertRecord(String table, ContentValues values) {
		// Every public method gets the helper's shared writable database. It is not closed here,
		// so the helper keeps it open for reuse.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		db.insert(table, null, values);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Matches rows by both device_id and member, and returns the number of rows changed, which is
	 * 0 when none match.
	 */
	public int updateMember(String deviceId, String member, ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		String where = deviceIdColumn + "=? and " + memberColumn + "=?";
		db.beginTransaction();
		int result = db.update(memberTable, values, where,
				new String[] { deviceId, member });
		db.setTransactionSuccessful();
		db.endTransaction();

		return result;
	}

	public void clearTests(String table) {
		SQLiteDatabase db = getWritableDatabase();
		Log.d(logTag, "DELETE FROM " + table);
		db.execSQL("DELETE FROM device_test;");
	}

	/**
	 * The device id for the WHERE clause is read from values itself, so values must carry
	 * device_id, and the row keeps that same id. Returns the count of rows updated.
	 */
	public int updateDevice(String table, ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		String deviceId = (String) values.get(deviceIdColumn);
		String where = deviceIdColumn + "=?";
		String[] selectionArgs = { deviceId };
		db.beginTransaction();
		int result = db.update(table, values, where, selectionArgs);
		Log.d(logTag, "update result:" + result);
		db.setTransactionSuccessful();
		db.endTransaction();

		return result;
	}

	public void updateAlert(String deviceId, String start, String end,
			ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		String where = this.deviceIdColumn + "=? and " + this.startTimeColumn
				+ "=? and " + this.endTimeColumn + "=?";
		String[] selectionArgs = { deviceId, start, end };
		db.beginTransaction();
		db.update(alertTable, values, where, selectionArgs);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * The returned Cursor is open, and the caller reads and closes it. The transaction only
	 * brackets the query call.
	 */
	public Cursor queryTable(String table) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		Cursor cursor = db.query(table, null, null, null, null, null, null);
		db.setTransactionSuccessful();
		db.endTransaction();
		return cursor;
	}

	/**
	 * String.valueOf turns a null deviceId into the text "null", so a null id matches only rows
	 * holding that text.
	 */
	public Cursor queryByDeviceId(String table, String deviceId) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		Cursor cursor = db.query(table, null, deviceIdColumn + "=?",
				new String[] { String.valueOf(deviceId) }, null, null, null);
		db.setTransactionSuccessful();
		db.endTransaction();
		return cursor;
	}

	/**
	 * Removes the device row and its alerts in one transaction. Member and test rows for that id
	 * stay.
	 */
	public void deleteDevice(String deviceId) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		db.delete(deviceTable, deviceIdColumn + "=?", new String[] { deviceId });
		db.delete(alertTable, deviceIdColumn + "=?", new String[] { deviceId });
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * start and end must equal the stored time text exactly for the row to be removed.
	 */
	public void deleteAlert(String deviceId, String start, String end) {
		SQLiteDatabase db = getWritableDatabase();
		String where = deviceIdColumn + "=? and " + startTimeColumn
				+ "=? and " + endTimeColumn + "=?";
		db.beginTransaction();
		db.delete(alertTable, where, new String[] { deviceId, start, end });
		db.setTransactionSuccessful();
		db.endTransaction();
	}

}
