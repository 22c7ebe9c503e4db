/*
 * Creates and describes view_blocks, which gives one row per block with its page's number, name
 * and id and its form's name and id. block_sequence is inner-joined to form_pages on page_id and
 * then to forms on form_id, and _id is the block's id. cols holds the base column names the view
 * exposes, PROJECTION lists them in SELECT order, and ndx gives their positions.
 */
package com.brivorix.provider.views;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.brivorix.provider.tables.TableBlockSequence;
import com.brivorix.provider.tables.TableFormPages;
import com.brivorix.provider.tables.TableForms;

import java.util.HashMap;

public class ViewBlocks implements BaseColumns {
	
	public static final String TABLE_NAME = "view_blocks";

    public static final Uri CONTENT_URI = Uri.parse("content://" + "com.brivorix.provider.MyContentProvider"
            + "/" + TABLE_NAME);

    public static final String CONTENT_TYPE = "com.brivorix.provider.MyContentProvider" + "." + TABLE_NAME;
    public static final String[] PROJECTION = {
    	ViewBlocks._ID,
    	ViewBlocks.cols.form_name,
    	ViewBlocks.cols.form_id,
    	ViewBlocks.cols.page_name,
    	ViewBlocks.cols.page_number,
    	ViewBlocks.cols.block_type,
    	ViewBlocks.cols.display_order,
    	ViewBlocks.cols.page_id
    };
    
    public static final HashMap<String, String> MAP = new HashMap<String, String>();

    static {
	for(int i = 0; i < PROJECTION.length; i++)
	{
	    MAP.put(PROJECTION[i], PROJECTION[i]);
	}
    }

	public static final class ndx {
		public static final int form_name = 1;
		public static final int form_id = 2;
		public static final int page_name = 3;
		public static final int page_number = 4;
		public static final int block_type = 5;
		public static final int display_order = 6;
		public static final int page_id = 7;

		private ndx() {
		}
	}

	public static final class cols {

		private cols() {
		}

		/**
		 * This is the forms table's name column, which the view exposes under that same name.
		 */
		public static final String form_name = "name";
		public static final String form_id = "form_id";
		public static final String page_name = "page_name";
		public static final String page_number = "page_number";
		public static final String block_type = "block_type";
		public static final String display_order = "display_order";
		public static final String page_id = "page_id";
	}

	public static void createView(SQLiteDatabase db) {
		String sql;
    	sql = "create view [" + TABLE_NAME +"] as ";
    	// _id is qualified because block_sequence, form_pages and forms all have an _id column.
    	sql += "SELECT b._id";
    	// The unqualified names resolve only because each of them exists in just one of the three
    	// joined tables.
    	sql += "," + cols.form_name;
    	sql += "," + cols.form_id;
    	sql += "," + cols.page_name;
    	sql += "," + cols.page_number;
    	sql += "," + cols.block_type;
    	sql += "," + cols.display_order;
    	sql += "," + cols.page_id;
    	sql += " from [" + TableBlockSequence.TABLE_NAME + "] b "; 
    	// These inner joins drop any block whose page row or form row is missing.
    	sql += "join [" + TableFormPages.TABLE_NAME + "] p on (b." + TableBlockSequence.cols.page_id + " = p._id)";
    	sql += "join [" + TableForms.TABLE_NAME + "] f on (p." + TableFormPages.cols.form_id + " = f._id);";
    	db.execSQL(sql);
	}
}
