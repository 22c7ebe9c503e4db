/*
 * Manages the app's form database. onCreate builds four tables and two views, onUpgrade discards
 * and rebuilds them, and every writable open turns on foreign-key enforcement. Static helpers turn
 * ContentValues into literal insert or update SQL text, with quotes doubled by polishValue.
 * bulkStatements runs a list of such statements in one transaction, opening and closing the
 * writable database itself.
 */
package com.brivorix.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.brivorix.BrivorixApplication;
import com.brivorix.provider.tables.TableBlockSequence;
import com.brivorix.provider.tables.TableFormElement;
import com.brivorix.provider.tables.TableFormPages;
import com.brivorix.provider.tables.TableForms;
import com.brivorix.provider.views.ViewAllFields;
import com.brivorix.provider.views.ViewBlocks;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class DBHelper extends SQLiteOpenHelper {
	private static final String TAG = DBHelper.class.getSimpleName();

	public static final String DBNAME = "attacmobile.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
	 * every form table and view and recreates them empty.
	 */
	public static final int DATABASE_VERSION = 9;

	/** sdcard **/
	public static final String SDCARD_DIR = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator
			+ "com.brivorix"
			+ File.separator + "data";

	/**
	 * Logs when external storage is not mounted, but both branches return the same bare DBNAME, so
	 * SQLiteOpenHelper keeps the file in the app's default database directory.
	 */
	private static String getDBName() {
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Log.i(TAG, "sdcard unavailable");
			return DBNAME;
		}
		return DBNAME;
	}

	/** data dir **/
	public static final String DB_PATH = "/data/data/com.brivorix/databases/";

	public DBHelper(Context context) throws SQLiteException {
		// SQLiteOpenHelper does not open or create the file here; that happens on the first
		// getReadableDatabase or getWritableDatabase call.
		super(context, getDBName(), null, DATABASE_VERSION);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		if (!db.isReadOnly()) {
			// Enable foreign key constraints
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// An SQLException from any create call is logged rather than rethrown, so the open still
		// completes with only the objects created before the failure.
		try {
			/** Define and instantiate all DB objects here! */
			TableForms.createTable(db);
			TableFormPages.createTable(db);
			TableBlockSequence.createTable(db);
			TableFormElement.createTable(db);

			ViewAllFields.createView(db);
			ViewBlocks.createView(db);

		} catch (SQLException e) {
			Log.e(TAG, "Couldn't create the database", e); 
		}
	}

	/** UPGRADE HERE WHEN NEW FIELDS WERE ADDED TO ANY TABLE OR VIEW **/
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any upgrade, whatever oldVersion is, drops both views and all four tables and then calls
		// onCreate, so stored form rows are discarded rather than migrated.
		db.execSQL("drop view if exists [view_all_fields];");
		db.execSQL("drop view if exists [view_blocks];");
		db.execSQL("drop table if exists [form_elements];");
		db.execSQL("drop table if exists [block_sequence];");
		db.execSQL("drop table if exists [form_pages];");
		db.execSQL("drop table if exists [forms];");
		onCreate(db);
	}

	/** Returns the string value of the field, or null if it cannot be read. **/
	public static String getOptionalJSONString(JSONObject jsonObj,
			String fieldName) {
		String value = null;
		try {
			// JSONObject.getString throws when the key is absent, and the broad catch also covers
			// a null jsonObj; either case prints a stack trace and yields null.
			value = jsonObj.getString(fieldName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public void bulkStatements(ArrayList<String> arrStatements) throws Exception {

		// Null or empty input returns before the database is opened.
		if (arrStatements == null || arrStatements.size() == 0) {
			return;
		}
		SQLiteDatabase db = DBHelper.this.getWritableDatabase();
		// All statements run in one transaction. If any execSQL throws, the transaction ends
		// without being marked successful, so every earlier statement in the batch rolls back; the
		// database is then closed and the exception rethrown.
		db.beginTransaction();
		try {
			for (String stmt : arrStatements) {
				db.execSQL(stmt);
			}
			db.setTransactionSuccessful();

		} catch (Exception e) {
			if (db.inTransaction()) {
				db.endTransaction();
			}
			db.close();
			throw e;
		}
		// On success endTransaction commits the batch. The helper's database is then closed, so
		// the next getWritableDatabase call opens a new connection.
		if (db.inTransaction()) {
			db.endTransaction();
		}
		db.close();
	}

	/** SQL for updating/inserting rows from ContentValues **/
	public static String updateStmt(String tableName, ContentValues cv,
			String whereStmt) {
		// Example: table forms, values {title: "it's", note: null}, where "id = 3" gives update
		// [forms] set [title]='it''s',[note] = null where id = 3; with columns in the
		// ContentValues iteration order. whereStmt is appended verbatim, so it must be a complete
		// SQL condition.
		StringBuilder sbldr = new StringBuilder();
		sbldr.append("update [");
		sbldr.append(tableName);
		sbldr.append("] set ");
		int j = 0;
		for (Map.Entry<String, Object> s : cv.valueSet()) {
			String key = s.getKey();
			// getAsString turns numbers and booleans into text, so every non-null value is written
			// as a quoted string literal and the column's affinity decides its stored type.
			String value = cv.getAsString(key);

			// j counts the columns already written, so a comma goes before every column but the
			// first.
			if (j > 0) {
				sbldr.append(',');
			}

			sbldr.append('[');
			sbldr.append(key);
			sbldr.append(']');

			if (value == null) {
				sbldr.append(" = null");
			} else {
				sbldr.append("='");
				sbldr.append(polishValue(value));
				sbldr.append("'");
			}
			j++;
		}

		sbldr.append(" where ");
		sbldr.append(whereStmt);
		sbldr.append(';');

		return sbldr.toString();
	}

	public static String insertStmt(String tableName, ContentValues cv) {
		return insertStmt(tableName, cv, false);
	}

	public static String insertStmt(String tableName, ContentValues cv,
			boolean insertOrReplace) {
		// Column names go into sbldr and their values into vals in the same loop, which keeps the
		// two lists in matching order; the table name is not bracketed here. Example: forms with
		// {id: 5, title: null} gives insert into forms([id],[title]) values ('5',null); and a true
		// insertOrReplace makes the prefix insert or replace into.
		StringBuilder sbldr = new StringBuilder();
		StringBuilder vals = new StringBuilder();
		if (insertOrReplace) {
			sbldr.append("insert or replace into ");
		} else {
			sbldr.append("insert into ");
		}
		sbldr.append(tableName);
		sbldr.append('(');

		int j = 0;
		for (Map.Entry<String, Object> s : cv.valueSet()) {
			if (j > 0) {
				sbldr.append(',');
				vals.append(',');
			}

			String key = s.getKey();
			sbldr.append('[');
			sbldr.append(key);
			sbldr.append(']');
			String value = cv.getAsString(key);
			if (value == null) {
				vals.append("null");
			} else {
				vals.append("'");
				vals.append(polishValue(value));
				vals.append("'");
			}
			j++;
		}

		sbldr.append(") values (");
		sbldr.append(vals);
		sbldr.append(");");

		return sbldr.toString();
	}

	/** Doubles single quotes so the value can be embedded in a SQL string literal. */
	public static String polishValue(String str) {
		// Each single quote is written twice, so it's becomes it''s, which SQLite reads back as
		// it's inside '...'; null passes through unchanged.
		if (str == null) {
			return str;
		} else {
			StringBuilder sb = new StringBuilder(str.length());
			for (int i = 0; i < str.length(); ++i) {
				char c = str.charAt(i);
				if (c == '\'') {
					sb.append(c);
				}
				sb.append(c);
			}
			return sb.toString();
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "onDowngrade");
	}
}
