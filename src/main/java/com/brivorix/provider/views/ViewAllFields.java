/*
 * Creates and describes view_all_fields, a join that gives one row per form element together with
 * its block, page and form. The join runs from form_elements to block_sequence on block_id, then
 * to form_pages on page_id, then to forms on form_id. All three are inner joins, so a row appears
 * only when the whole chain exists. PROJECTION, ndx and cols give the view's column names and
 * their cursor positions, and _id comes from the element.
 */
package com.brivorix.provider.views;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.brivorix.provider.tables.TableBlockSequence;
import com.brivorix.provider.tables.TableFormElement;
import com.brivorix.provider.tables.TableFormPages;
import com.brivorix.provider.tables.TableForms;

import java.util.HashMap;

public class ViewAllFields implements BaseColumns {
	
	public static final String TABLE_NAME = "view_all_fields";

    public static final Uri CONTENT_URI = Uri.parse("content://" + "com.brivorix.provider.MyContentProvider"
            + "/" + TABLE_NAME);

    public static final String CONTENT_TYPE = "com.brivorix.provider.MyContentProvider" + "." + TABLE_NAME;
    /**
     * This order must match both the ndx positions and the SELECT list built in createView.
     */
    public static final String[] PROJECTION = {
    	ViewAllFields._ID,
    	ViewAllFields.cols.form_name,
    	ViewAllFields.cols.form_group_name,
    	ViewAllFields.cols.form_id,
    	ViewAllFields.cols.page_name,
    	ViewAllFields.cols.page_number,
    	ViewAllFields.cols.page_id,
    	ViewAllFields.cols.block_type,
    	ViewAllFields.cols.block_display_order,
    	ViewAllFields.cols.block_id,
    	ViewAllFields.cols.element_name,
    	ViewAllFields.cols.element_type,
    	ViewAllFields.cols.element_value,
    	ViewAllFields.cols.layout_tag,
    	ViewAllFields.cols.multichoice_values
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
		public static final int form_group_name = 2;
		public static final int form_id = 3;
		public static final int page_name = 4;
		public static final int page_number = 5;
		public static final int page_id = 6;
		public static final int block_type = 7;
		public static final int block_display_order = 8;
		public static final int block_id = 9;
		public static final int element_name = 10;
		public static final int element_type = 11;
		public static final int element_value = 12;
		public static final int layout_tag = 13;
		public static final int multichoice_values = 14;

		private ndx() {
		}
	}

	/**
	 * The values are the base-table column names, because the view selects them without aliases.
	 * For example, form_name is the forms column "name" and block_display_order is
	 * block_sequence's display_order.
	 */
	public static final class cols {

		private cols() {
		}

		public static final String form_name = "name";
		public static final String form_group_name = "group_name";
		public static final String form_id = "form_id";
		public static final String page_name = "page_name";
		public static final String page_number = "page_number";
		public static final String page_id = "page_id";
		public static final String block_type = "block_type";
		public static final String block_display_order = "display_order";
		public static final String block_id = "block_id";
		public static final String element_name = "element_name";
		public static final String element_type = "element_type";
		public static final String element_value = "element_value";
		public static final String layout_tag = "layout_tag";
		/**
		 * Keeps the multichoise spelling of the form_elements column, because that is the name the
		 * view exposes.
		 */
		public static final String multichoice_values = "multichoise_values";
	}

	public static void createView(SQLiteDatabase db) {
		String sql;
    	sql = "create view [" + TABLE_NAME +"] as ";
    	// _id is qualified with e because all four joined tables have an _id column, and SQLite
    	// would reject the bare name as ambiguous.
    	sql += "SELECT e._id";
    	// The other columns stay unqualified, which works only while each name exists in just one
    	// of the joined tables. Adding a name column to form_pages, for instance, would make
    	// creating the view fail.
    	sql += "," + cols.form_name;
    	sql += "," + cols.form_group_name;
    	sql += "," + cols.form_id;
    	sql += "," + cols.page_name;
    	sql += "," + cols.page_number;
    	sql += "," + cols.page_id;
    	sql += "," + cols.block_type;
    	sql += "," + cols.block_display_order;
    	sql += "," + cols.block_id;
    	sql += "," + cols.element_name;
    	sql += "," + cols.element_type;
    	sql += "," + cols.element_value;
    	sql += "," + cols.layout_tag;
    	sql += "," + cols.multichoice_values;
    	sql += " from " + TableFormElement.TABLE_NAME + " e ";
    	sql += "join [" + TableBlockSequence.TABLE_NAME + "] b on (e." + TableFormElement.cols.block_id + " = b._id)";
    	sql += "join [" + TableFormPages.TABLE_NAME + "] p on (b." + TableBlockSequence.cols.page_id + " = p._id)";
    	sql += "join [" + TableForms.TABLE_NAME + "] f on (p." + TableFormPages.cols.form_id + " = f._id);";
    	db.execSQL(sql);
	}
}
