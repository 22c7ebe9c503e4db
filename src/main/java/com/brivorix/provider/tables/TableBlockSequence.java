/*
 * Declares the block_sequence table and creates it with an index on page_id. Its rows are ordered
 * blocks, and each one belongs to a form page. PROJECTION lists the exposed columns, MAP maps each
 * of them to itself, and ndx gives each column's position in PROJECTION for cursor reads. Deleting
 * a form_pages row also deletes the blocks that point at it.
 */
package com.brivorix.provider.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

public class TableBlockSequence implements BaseColumns {
	
	public static final String TABLE_NAME = "block_sequence";
	
	public static final Uri CONTENT_URI = Uri.parse("content://" + "com.brivorix.provider.MyContentProvider"
			+ "/" + TABLE_NAME);
	
	public static final String CONTENT_TYPE = "com.brivorix.provider.MyContentProvider" + "." + TABLE_NAME;
	
	public static final String[] PROJECTION = {
			TableBlockSequence._ID,
			TableBlockSequence.cols.page_id,
			TableBlockSequence.cols.block_type,
			TableBlockSequence.cols.display_order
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
			public static final int page_id = 1;
			public static final int block_type = 2;
			/**
			 * Named order, but it is the position of display_order, the fourth entry of
			 * PROJECTION.
			 */
			public static final int order = 3;

			private ndx() {
			}
		}

		public static class cols {

			private cols() {
			}

			public static final String page_id = "page_id";
			public static final String block_type = "block_type";
			public static final String display_order = "display_order";
		}

		public static void createTable(SQLiteDatabase db) {
			String sql;
			sql = "create table [" + TABLE_NAME + "] (";
			sql += _ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,";
			// The cascade removes a page's blocks only when SQLite foreign key enforcement is
			// turned on for the connection.
			sql += cols.page_id + " INTEGER NOT NULL REFERENCES [" + TableFormPages.TABLE_NAME + "]("+TableFormPages._ID+") ON DELETE CASCADE,";
			sql += cols.block_type + " INTEGER NULL,";
			sql += cols.display_order + " INTEGER";
			sql += ");";
			db.execSQL(sql);

			// The index on page_id speeds up finding a page's blocks and the cascade check when a
			// page is deleted.
			String createIndex = "create index [fk_" + TABLE_NAME + "_1] on [" +
					TABLE_NAME + "]([" + cols.page_id + "]);";
			db.execSQL(createIndex);
		}
}
