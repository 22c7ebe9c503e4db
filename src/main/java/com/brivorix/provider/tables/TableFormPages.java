/*
 * Declares form_pages and creates it with a unique index. Its rows are numbered, optionally named
 * pages of a form. Each page points at a forms row and is deleted along with that form, and a
 * page's blocks are in turn deleted along with the page.
 */
package com.brivorix.provider.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

public class TableFormPages implements BaseColumns  {

	public static final String TABLE_NAME = "form_pages";

	public static final Uri CONTENT_URI = Uri.parse("content://" + "com.brivorix.provider.MyContentProvider"
			+ "/" + TABLE_NAME);

	public static final String CONTENT_TYPE = "com.brivorix.provider.MyContentProvider" + "." + TABLE_NAME;
	
	public static final String[] PROJECTION = {
		TableFormPages._ID,
		TableFormPages.cols.form_id,
		TableFormPages.cols.page_number,
		TableFormPages.cols.page_name
	};

	public static final HashMap<String, String> MAP = new HashMap<String, String>();
	
	static {
		for(int i = 0; i < PROJECTION.length; i++)
		{
			MAP.put(PROJECTION[i], PROJECTION[i]);
		}
	}
	
	/**
	 * Holds positions in PROJECTION. _id sits at position 0 and has no constant here.
	 */
	public static final class ndx {
		public static final int form_id = 1;
		public static final int page_number = 2;
		public static final int page_name = 3;

		private ndx() {
		}
	}

	public static class cols {

		private cols() {
		}
		public static final String form_id = "form_id";
		public static final String page_number = "page_number";
		public static final String page_name = "page_name";
	}

	public static void createTable(SQLiteDatabase db) {
		String sql;
		sql = "create table [" + TABLE_NAME + "] (";
		sql += _ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,";
		sql += TableFormPages.cols.form_id + " INTEGER NOT NULL REFERENCES [" + TableForms.TABLE_NAME + "]("+TableForms._ID+") ON DELETE CASCADE,";
		sql += TableFormPages.cols.page_number + " INTEGER NOT NULL,";
		sql += TableFormPages.cols.page_name + " TEXT";
		sql += ");";
		db.execSQL(sql);
		// The index is unique over (form_id, page_number), so a form can't have two pages with the
		// same number. For example, a second page 2 of form 5 is rejected, while page 2 of form 6
		// is still allowed.
		String createIndex = "create unique index [idx_" + TABLE_NAME + "] on [" + TABLE_NAME
				+ "](" + "[" + cols.form_id + "],[" + cols.page_number + "]);";
		db.execSQL(createIndex);
		
	}
}
