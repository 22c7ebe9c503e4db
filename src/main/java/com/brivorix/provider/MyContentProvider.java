/*
 * Exposes the DBHelper database for reading through URIs under AUTHORITY. A UriMatcher maps each
 * path to a code, and query turns that code into a table or view name plus its column projection
 * map before running through SQLiteQueryBuilder. getType builds a type string from AUTHORITY for
 * each known path. insert, update and delete all throw UnsupportedOperationException. The helper
 * is created once in onCreate and shared by every query.
 */
package com.brivorix.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.brivorix.provider.tables.TableBlockSequence;
import com.brivorix.provider.tables.TableFormElement;
import com.brivorix.provider.tables.TableFormPages;
import com.brivorix.provider.tables.TableForms;
import com.brivorix.provider.views.ViewAllFields;
import com.brivorix.provider.views.ViewBlocks;

public class MyContentProvider extends ContentProvider {

	private static final String TAG = "MyContentProvider";

	// Provider AUTHORITY
	public static final String AUTHORITY = "com.brivorix.provider.MyContentProvider";

	public static final String RAW_CONTENT_TYPE = AUTHORITY + ".rawquery";
	public static final String RAW_PATH = "rawquery";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	public static final Uri RAW_URI = Uri.parse("content://"+ AUTHORITY+"/"+RAW_PATH);

	/** URI match codes */
	private static final int raw = 0;
	private static final int table_elements = 1;
	private static final int block_sequence = 2;
	private static final int table_forms = 3;
	private static final int table_pages = 4;
	private static final int view_all_fields = 5;
	private static final int view_blocks = 6;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(AUTHORITY, RAW_PATH, raw);
		sUriMatcher.addURI(AUTHORITY, "form_elements", table_elements);
		sUriMatcher.addURI(AUTHORITY, "block_sequence", block_sequence);
		sUriMatcher.addURI(AUTHORITY, "forms", table_forms);
		sUriMatcher.addURI(AUTHORITY, "form_pages", table_pages);
		sUriMatcher.addURI(AUTHORITY, "view_all_fields", view_all_fields);
		sUriMatcher.addURI(AUTHORITY, "view_blocks", view_blocks);	
	}

	private DBHelper dbHelper;

	@Override
	public boolean onCreate() {
		try {
			// DBHelper's constructor does not open the file, so this normally returns true; the
			// database is opened by the first query, and open errors surface there.
			dbHelper = new DBHelper(getContext());
			return true;
		} catch (SQLiteException e) {
			Log.e(TAG, "Unable to open the database - ", e);
		}
		return false;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Implement this to handle requests to delete one or more rows.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public String getType(Uri uri) {
		// The raw path has a type here, but query has no raw case, so a rawquery URI reaches
		// query's default branch and throws.
		switch (sUriMatcher.match(uri)) {
		case raw:
			return MyContentProvider.RAW_CONTENT_TYPE;
		case table_elements:
			return AUTHORITY + ".form_elements";
		case table_forms:
			return AUTHORITY + ".forms";	
		case block_sequence:
			return AUTHORITY + ".block_sequence";
		case table_pages:
			return AUTHORITY + ".form_pages";
		case view_all_fields:
			return AUTHORITY + ".view_all_fields";
		case view_blocks:
			return AUTHORITY + ".view_blocks";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Implement this to handle requests to insert a new row.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Each case names the table or view and installs its MAP. With a projection map set,
		// SQLiteQueryBuilder rejects a requested column that is not a key of the map with
		// IllegalArgumentException, and a null projection selects all the map's values.
		switch (sUriMatcher.match(uri)) {
		case table_elements:
			qb.setTables("form_elements");
			qb.setProjectionMap(TableFormElement.MAP);
			break;
		case block_sequence:
			qb.setTables("block_sequence");
			qb.setProjectionMap(TableBlockSequence.MAP);
			break;
		case table_forms:
			qb.setTables("forms");
			qb.setProjectionMap(TableForms.MAP);
			break;
		case table_pages:
			qb.setTables("form_pages");
			qb.setProjectionMap(TableFormPages.MAP);
			break;
		case view_all_fields:
			qb.setTables("view_all_fields");
			qb.setProjectionMap(ViewAllFields.MAP);
			break;
		case view_blocks:
			qb.setTables("view_blocks");
			qb.setProjectionMap(ViewBlocks.MAP);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Grouping and having are null. selection is used as given, with selectionArgs bound to
		// its ? placeholders.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, sortOrder);
		// Registers the cursor on the request URI, so a notifyChange on that URI tells this
		// cursor's observers that its data changed.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Implement this to handle requests to update one or more rows.
		throw new UnsupportedOperationException("Not yet implemented");
	}

}
