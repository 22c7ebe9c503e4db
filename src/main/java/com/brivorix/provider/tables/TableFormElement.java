/*
 * Declares form_elements, the leaf table, and creates it with an index on block_id. Each row holds
 * one element's name, value and type, plus optional multichoice values and a layout tag. Each row
 * belongs to one block_sequence row and is deleted along with that block. PROJECTION, ndx and MAP
 * all describe the same seven columns in the same order.
 */
package com.brivorix.provider.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

public class TableFormElement implements BaseColumns {

	public static final String TABLE_NAME = "form_elements";

	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ "com.brivorix.provider.MyContentProvider" + "/" + TABLE_NAME);

	public static final String CONTENT_TYPE = "com.brivorix.provider.MyContentProvider"
			+ "." + TABLE_NAME;

	/**
	 * This order fixes the cursor positions in ndx, so any change here must be made in ndx too.
	 */
	public static final String[] PROJECTION = { TableFormElement._ID,
			TableFormElement.cols.block_id, TableFormElement.cols.element_name,
			TableFormElement.cols.element_value,
			TableFormElement.cols.element_type,
			TableFormElement.cols.multichoise_values,
			TableFormElement.cols.layout_tag };

	public static final HashMap<String, String> MAP = new HashMap<String, String>();

	static {
		for (int i = 0; i < PROJECTION.length; i++) {
			MAP.put(PROJECTION[i], PROJECTION[i]);
		}
	}

	public static class ndx {
		public static final int _id = 0;
		public static final int block_id = 1;
		public static final int element_name = 2;
		public static final int element_value = 3;
		public static final int element_type = 4;
		public static final int multichoise_values = 5;
		public static final int layout_tag = 6;

		private ndx() {
		}
	}

	public static class cols {

		private cols() {
		}
		public static final String block_id = "block_id";
		public static final String element_type = "element_type";
		public static final String element_name = "element_name";
		public static final String element_value = "element_value";
		/**
		 * The spelling multichoise_values is the stored column name, and ViewAllFields reads the
		 * column under exactly this spelling.
		 */
		public static final String multichoise_values = "multichoise_values";
		public static final String layout_tag = "layout_tag";

	}

	public static void createTable(SQLiteDatabase db) {
		String sql;
		sql = "create table [" + TABLE_NAME + "] (";
		sql += _ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,";
		sql += TableFormElement.cols.block_id + " INTEGER NOT NULL REFERENCES [" + TableBlockSequence.TABLE_NAME + "]("
				+ TableBlockSequence._ID + ") ON DELETE CASCADE,";
		// element_name, element_value and element_type are NOT NULL, so an insert that omits any
		// of them fails. multichoise_values and layout_tag may be null.
		sql += TableFormElement.cols.element_name + " TEXT NOT NULL,";
		sql += TableFormElement.cols.element_value + " TEXT NOT NULL,";
		sql += TableFormElement.cols.element_type + " INTEGER NOT NULL,";
		sql += TableFormElement.cols.multichoise_values + " TEXT,";
		sql += TableFormElement.cols.layout_tag + " TEXT ";
		sql += ");";
		db.execSQL(sql);
		// The index on block_id is not unique, so a block can hold several elements, and finding a
		// block's elements avoids a full table scan.
		String createIndex = "create index [idx_" + TABLE_NAME + "] on ["
				+ TABLE_NAME + "](" + "[" + cols.block_id + "]);";
		db.execSQL(createIndex);
	}
	
}
