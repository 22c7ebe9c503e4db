/*
 * Works on a separate SQLite file at a caller-supplied path. Each picklist is its own table, named
 * by the picklist name, with text columns Code, Label and ParentCode. openDb must run before every
 * other call except isDbOpen and closeDb, since the rest use db directly. The transaction methods
 * pass straight to that connection, so a caller brackets bulk loads with beginTransaction,
 * setTransactionSuccessful and endTransaction. CursorUtil reads the two columns that
 * getPicklistValues selects.
 */
package com.brivorix.provider.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

public class PicklistValues {

	private static final String TAG = PicklistValues.class.getSimpleName();

	interface DB {
		final String Entries = "Entries";

		// Entries columns
		final String Code = "Code";
		final String Label = "Label";
		final String ParentCode = "ParentCode";
	}

	
	private String path = null;
	private SQLiteDatabase db = null;
	public PicklistValues(String path) {
		this.path = path;
	}

	public void openDb() throws Exception {
		Log.i(TAG, "Opening picklist database");
		// Opens read-write without the create flag, so a missing file throws instead of producing
		// an empty database.
		this.db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
	}

	public void closeDb() {
		Log.i(TAG, "Closing picklist database");
		try {
			// Any exception from close is logged as a warning instead of thrown, including the
			// NullPointerException raised when openDb never ran.
			db.close();
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}

	public boolean isDbOpen() {
		return db != null && db.isOpen();
	}
	
	public void beginTransaction() {
		db.beginTransaction();
	}
	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}
	public void endTransaction() {
		db.endTransaction();
	}
	
	public Cursor getPicklistValues(String picklistName, String parentCode) throws SQLiteException {
		String[] columns = {DB.Code, DB.Label};
		String whereClause = null;
		String[] whereArgs = null;
		// A null parentCode returns every row of the picklist. Otherwise only rows whose
		// ParentCode equals it are returned, with the code bound as an argument.
		if(parentCode != null) {
			whereClause = DB.ParentCode + " = ?";
			whereArgs = new String[] {parentCode};
		}
		
		// The name is wrapped in brackets so that picklist names with spaces or reserved words
		// still parse as a table name.
		return db.query("[" + picklistName + "]", columns, whereClause, whereArgs, null, null, null);
	}
	

	public void createPicklistTable(String picklistName) {
		String sql =
			"CREATE TABLE IF NOT EXISTS [" + picklistName + "] (" +
			DB.Code + " VARCHAR(50)" + ',' +
			DB.Label + " VARCHAR(255)" + ',' +
			DB.ParentCode + " VARCHAR(50))";
		db.execSQL(sql);
	}
	
	public void clearPicklistValues(String picklistName) {
		db.delete("[" + picklistName + "]", null, null);
	}
	
	public void addPicklistValue(String picklistName, String code, String label, String parentCode) {
		ContentValues cv = new ContentValues();
		cv.put(DB.Code, code);
		cv.put(DB.Label, label);
		cv.put(DB.ParentCode, parentCode);
		this.db.insert("[" + picklistName + "]", null, cv);
	}
	
	
	public static class CursorUtil {

		/**
		 * These indexes follow the {Code, Label} column order requested in getPicklistValues.
		 */
		static final int Code = 0;
		static final int Label = 1;

		public static String getCode(Cursor cursor){
			return cursor.getString(Code);
		}
		public static String getLabel(Cursor cursor){
			return cursor.getString(Label);
		}
	
	}

 
}
