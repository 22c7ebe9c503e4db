/*
 * Shows a dialog that lists the given file paths by their last path segment, with a negative
 * button that only dismisses it. Each of the three constructors matches an AlertDialog constructor
 * and then calls init to set the title, the list view and that button.
 */
package com.brivorix.cases;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivorix.R;

import java.util.List;

public class DeleteCasesDialog extends android.app.AlertDialog {
    public static final String TAG = DeleteCasesDialog.class.getSimpleName();
    MyAdapter adapter = null;

    public DeleteCasesDialog(List<String> paths, Context context) {
        super(context);
        init(paths);
    }

    public DeleteCasesDialog(List<String> paths, Context context, int theme) {
        super(context, theme);
        init(paths);
    }

    public DeleteCasesDialog(List<String> paths, Context context, boolean cancelable,
            OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(paths);
    }

    /**
     * The inflated layout's root must be a ListView, or the cast throws ClassCastException.
     */
    private void init(List<String> paths) {
        adapter = new MyAdapter(getContext(), paths);
        setTitle(R.string.explorer_delete_prompt);
        ListView listView = (ListView) LayoutInflater.from(getContext()).inflate(R.layout.dialog_delete_casebooks, null);
        listView.setAdapter(adapter);

        setView(listView);
        
        setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getString(R.string.no),
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
    }


    /**
     * A null list gives a count of 0, so the dialog just shows an empty list.
     */
    private final class MyAdapter extends BaseAdapter {

        private List<String> paths = null;

        private LayoutInflater inflater = null;

        public MyAdapter(Context context, List<String> paths) {
            this.paths = paths;
            inflater = LayoutInflater.from(context);

        }

        @Override
        public int getCount() {
            return paths == null ? 0 : paths.size();
        }

        @Override
        public Object getItem(int position) {
            return paths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            if (convertView == null) {
                // Row views are inflated only when no recycled view is passed in, and each row is
                // then filled with the path's last segment.
                convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
            }
            String path = (String) getItem(position);
            // split drops trailing empty strings, so "/cases/a.dct" shows "a.dct", "dir/" shows
            // "dir", and a path with no slash is shown whole.
            String file_name[] = path.split("[/]");
            TextView filename = (TextView)convertView.findViewById(android.R.id.text1);
            filename.setText(file_name[file_name.length - 1]);
            return convertView;
        }

    }
}
