/*
 * Stores saved devices in one SQLite table, where each row holds an autoincrement id, a MAC
 * address and a device name. The constructor only builds the helper. open() must run before any
 * insert, update, delete or query, because they all use the database handle it assigns, and
 * close() releases that handle. Rows are looked up by id or by MAC address, and the caller must
 * close any cursor it gets back.
 */
package com.sec.allsharecastplayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

//This class is a DB storing saved devices by MAC address and device name
public class DBAdapter {
	public static final String MAC_ADDR = "macAddr";
	public static final String DEV_NAME = "devName";
	private Context context = null;

	private static final String TAG = "AllShareCastPlayer_DB";

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static final String DATABASE_NAME = "savedDevice.db";
	private static final String DATABASE_TABLE = "tbl_savedDevice";//saved devices table
	private static final int DATABASE_VERSION = 1;

	private static final String DATABASE_TABLE_CREATE =
			"CREATE TABLE " + DATABASE_TABLE + " (" +
					"id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"macAddr TEXT NOT NULL," +
					"devName TEXT NOT NULL" + ");";
	private static final String DATABASE_TABLE_DROP = "DROP TABLE IF EXISTS " + DATABASE_TABLE;

	public DBAdapter(Context context) {
		this.context = context;
		mDbHelper = new DatabaseHelper(this.context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public DBAdapter open() throws SQLException {
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDb.close();
	}

	// insert a item into the database
	public long insertEntry(String macAddr, String devName) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(MAC_ADDR, macAddr);
		initialValues.put(DEV_NAME, devName);
		// Returns the new row id, or -1 if SQLite could not insert the row.
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	// update a particular item
	public boolean updateEntry(long rowId, String macAddr, String devName) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(MAC_ADDR, macAddr);
		initialValues.put(DEV_NAME, devName);
		// The id is written straight into the where clause, so rowId 5 becomes "id=5". The method
		// returns true only if at least one row changed.
		return mDb.update(DATABASE_TABLE, initialValues, "id=" + rowId, null) > 0;
	}

	// delete a particular item
	public boolean deleteEntry(long rowId) {
		return mDb.delete(DATABASE_TABLE, "id=" + rowId, null) > 0;
	}

	// retrieves all the Items 
	public Cursor getAllEntries() {
		return mDb.query(DATABASE_TABLE,
				new String[] {"id", MAC_ADDR, DEV_NAME}, null, null, null, null, null, null);
	}

	// retrieves a particular item by row id
	public Cursor getEntry(long rowId) throws SQLException {
		Cursor cursor = mDb.query(DATABASE_TABLE,
				new String[] {"id", MAC_ADDR, DEV_NAME}, "id=" + rowId, null, null, null, null, null);
		if (cursor != null) {
			// If no row matches, moveToFirst returns false and the cursor stays empty, so callers
			// should check its count before reading a column.
			cursor.moveToFirst();
		}
		return cursor;
	}


	// retrieves a particular device by macaddr
	public Cursor getEntry(String macAddr) throws SQLException {

		// The MAC address is bound through the ? placeholder instead of being pasted into the SQL.
		// No column is unique, so the same address can be saved twice and this cursor may hold
		// several rows.
		String where = DBAdapter.MAC_ADDR + "=?";
		String [] wargs = {macAddr};
		Cursor c = mDb.query(DATABASE_TABLE,
				new String[] {"id", MAC_ADDR, DEV_NAME}, where, wargs, null, null, null);

		if (c != null) {
			c.moveToFirst();
		}

		return c;
	}

	//database helper class
	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			// The name, factory and version arguments are ignored, and the class constants are
			// passed instead.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}


		// Called when no database exists in disk and the helper class needs
		// to create a new one. 
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_TABLE_CREATE);
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(TAG, "Upgrading DB from version" + oldVersion + " to"
					+ newVersion + ", which will destroy all old data");
			// An upgrade drops the table and builds it again, so every saved device is lost. This
			// only runs when DATABASE_VERSION is higher than the version stored on disk.
			db.execSQL(DATABASE_TABLE_DROP);
			onCreate(db);
		}
	}
}
