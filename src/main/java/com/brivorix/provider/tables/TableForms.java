/*
 * Declares the forms table, the root of the chain from form to page to block to element, and
 * creates it. Each form has a required name and an optional group name.
 */
package com.brivorix.provider.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

public class TableForms implements BaseColumns {
	
	public static final String TABLE_NAME = "forms";
	
	public static final Uri CONTENT_URI = Uri.parse("content://" + "com.brivorix.provider.MyContentProvider"
			+ "/" + TABLE_NAME);
	
	public static final String CONTENT_TYPE = "com.brivorix.provider.MyContentProvider" + "." + TABLE_NAME;
	
	/**
	 * The order of these names must match the positions in ndx.
	 */
	public static final String PROJECTION[] = {
		TableForms._ID,
		TableForms.cols.name,
		TableForms.cols.group_name
	};

	public static final HashMap<String, String> MAP = new HashMap<String, String>();

	static {
		for(int i = 0; i < PROJECTION.length; i++)
		{
			MAP.put(PROJECTION[i], PROJECTION[i]);
		}
	}
	
	public static class ndx {
		public static final int _id = 0;
		public static final int name = 1;
		public static final int group_name = 2;

		private ndx() {
		}
	}

	public static class cols {

		private cols() {
		}
		public static final String name = "name";
		public static final String group_name = "group_name";
	}

	public static void createTable(SQLiteDatabase db) {
		String sql;
		sql = "create table [" + TABLE_NAME + "] (";
		sql += _ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,";
		sql += TableForms.cols.name + " TEXT NOT NULL,";
		sql += TableForms.cols.group_name + " TEXT";
		sql += ");";
		db.execSQL(sql);
		// The unique index on name makes an insert fail if another form already has that name.
		// group_name may repeat or be null.
		String createIndex = "create unique index [idx_" + TABLE_NAME
				+ "] on [" + TABLE_NAME + "](" + "[" + cols.name + "]);";
		db.execSQL(createIndex);
		
	}
}
