/*
 * Inserts one linked row into each form table through DBHelper, then reads every table and view
 * back through the app's content provider. DBHelper.insertStmt builds the SQL text and
 * bulkStatements runs the list, so the rows exist before the provider is asked for them. Each
 * query's row is compared against one known value, and the all-fields view is also read by its ndx
 * column positions. The last checks make sure unknown provider paths are rejected.
 */
package com.brivorix;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.brivorix.provider.DBHelper;
import com.brivorix.provider.MyContentProvider;
import com.brivorix.provider.tables.TableBlockSequence;
import com.brivorix.provider.tables.TableFormElement;
import com.brivorix.provider.tables.TableFormPages;
import com.brivorix.provider.tables.TableForms;
import com.brivorix.provider.views.ViewAllFields;
import com.brivorix.provider.views.ViewBlocks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContentProviderTest {

    /**
     * Takes alternating key, value arguments and stores every value as text through
     * String.valueOf, so 7 becomes "7"; an odd count fails at pairs[i + 1] and a non-String key
     * fails its cast.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2)
            cv.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return cv;
    }

    @Test
    public void queriesReturnTheStoredRowsOfEveryTableAndView() throws Exception {
        StartActivity start = AppRun.start();
        ArrayList<String> sql = new ArrayList<>();
        // The form name holds an apostrophe, so the exact-string checks below pass only if
        // insertStmt keeps the quote intact; each later row links to id 1 of the row inserted
        // before it.
        sql.add(DBHelper.insertStmt(TableForms.TABLE_NAME, values("name", "O'Neil report", "group_name", "incident")));
        sql.add(DBHelper.insertStmt(TableFormPages.TABLE_NAME, values("form_id", 1, "page_number", 1, "page_name", "main")));
        sql.add(DBHelper.insertStmt(TableBlockSequence.TABLE_NAME, values("page_id", 1, "block_type", 2, "display_order", 7)));
        sql.add(DBHelper.insertStmt(TableFormElement.TABLE_NAME, values("block_id", 1, "element_name", "driver",
                "element_value", "Ann", "element_type", 3, "multichoise_values", "a|b", "layout_tag", "tag1")));
        // Parent rows come first in the list so the children and the views' joins find them.
        new DBHelper(start).bulkStatements(sql);

        ContentResolver resolver = start.getContentResolver();
        // Each case is a URI, the projection to ask for, and one value that must be a whole column
        // of the single row, for example "7" from display_order.
        Object[][] cases = {
                {TableForms.CONTENT_URI, TableForms.PROJECTION, "O'Neil report"},
                {TableFormPages.CONTENT_URI, TableFormPages.PROJECTION, "main"},
                {TableBlockSequence.CONTENT_URI, TableBlockSequence.PROJECTION, "7"},
                {TableFormElement.CONTENT_URI, TableFormElement.PROJECTION, "Ann"},
                {ViewAllFields.CONTENT_URI, ViewAllFields.PROJECTION, "Ann"},
                {ViewBlocks.CONTENT_URI, ViewBlocks.PROJECTION, "O'Neil report"},
        };
        for (Object[] c : cases) {
            try (Cursor cursor = resolver.query((Uri) c[0], (String[]) c[1], null, null, null)) {
                // Exactly one row is expected, since each table got one insert; the URI is the
                // failure message so the case is named.
                assertEquals(c[0].toString(), 1, cursor.getCount());
                cursor.moveToFirst();
                StringBuilder row = new StringBuilder();
                for (String column : (String[]) c[1])
                    row.append(cursor.getString(cursor.getColumnIndexOrThrow(column))).append('|');
                assertTrue(c[0] + " " + row, row.toString().contains(c[2] + "|"));
            }
        }
        // Reading through the ndx constants checks that they match the column order of
        // ViewAllFields.PROJECTION.
        try (Cursor cursor = resolver.query(ViewAllFields.CONTENT_URI, ViewAllFields.PROJECTION, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("O'Neil report", cursor.getString(ViewAllFields.ndx.form_name));
            assertEquals("a|b", cursor.getString(ViewAllFields.ndx.multichoice_values));
        }

        // Both an unknown path under the provider's URI and RAW_URI must make query throw
        // IllegalArgumentException rather than return a cursor.
        assertThrows(IllegalArgumentException.class,
                () -> resolver.query(Uri.withAppendedPath(MyContentProvider.CONTENT_URI, "casebooks"), null, null, null, null));
        assertThrows(IllegalArgumentException.class,
                () -> resolver.query(MyContentProvider.RAW_URI, null, null, null, null));
    }
}
