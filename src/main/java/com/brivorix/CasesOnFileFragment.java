/*
 * Lists saved casebook archives, opens one when its row is tapped, and shares or deletes a
 * selection of them. onActivityCreated starts the loader, onLoadFinished hands its File array to
 * the adapter, and bindView fills each row. It titles the row from the file name, or from the
 * "name" in the archive's casebook.json when that is present. The adapter's filesArray holds the
 * current selection. The select button, the per-row checkboxes and the more dialog all edit it,
 * and shareFiles and deleteFiles act on it. checkSelectMode empties it on every mode change.
 */
package com.brivorix;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.brivorix.utils.CaseFilesLoader;
import com.brivorix.utils.CasebookLoader;
import com.brivorix.utils.FileArrayAdapter;
import com.brivorix.views.widgets.CaseNotesLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONObject;

public class CasesOnFileFragment extends Fragment implements LoaderManager.LoaderCallbacks<File[]> {
    private static final String TAG = CasesOnFileFragment.class.getSimpleName();
    /**
     * Loader id; onCreateLoader and both loader callbacks ignore any other id.
     */
    private static final int LOAD_CASES = 0x32;
    private View actionsPanel;
    /**
     * Toggled by the select button and reset after a delete. bindView reads it to show or hide
     * each row's checkbox.
     */
    private boolean isInSelectMode;
    private ListView listView;
    private MyAdapter adapter;
    private ImageView shareCasebookButton;
    private ImageView deleteCasebookButton;
    private TextView selectButton;
    private View view;

    public CasesOnFileFragment()
    {
        this.listView = null;
        this.adapter = null;
        this.view = null;
        this.isInSelectMode = false;
    }

    /**
     * Views are looked up here and not in the constructor, because they only exist once the layout
     * is inflated.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.view = inflater.inflate(R.layout.fragment_case_on_file, container, false);
        this.isInSelectMode = false;
        this.actionsPanel = this.view.findViewById(R.id.actionsPanel);
        this.selectButton = this.view.findViewById(R.id.selectButton);
        this.selectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Entering and leaving select mode both go through checkSelectMode, which empties
                // the selection each time.
                CasesOnFileFragment.this.isInSelectMode = !CasesOnFileFragment.this.isInSelectMode;
                checkSelectMode();
            }
        });
        this.shareCasebookButton = this.view.findViewById(R.id.shareCasebookButton);
        this.shareCasebookButton.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_share, new ContextThemeWrapper(this.getContext(), R.style.IconsTheme).getTheme()));
        this.shareCasebookButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The share and delete buttons are only visible in select mode, so an empty
                // filesArray means nothing is checked.
                if (adapter.filesArray.size() == 0) {
                    showEmptyDialog();
                } else {
                    shareFiles();
                }

            }
        });
        this.deleteCasebookButton = this.view.findViewById(R.id.deleteCasebookButton);
        this.deleteCasebookButton.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_delete, new ContextThemeWrapper(this.getContext(), R.style.IconsTheme).getTheme()));
        this.deleteCasebookButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (adapter.filesArray.size() == 0) {
                    showEmptyDialog();
                } else {
                    deleteFiles();
                }

            }
        });
        // The adapter starts with no files; rows arrive later through onLoadFinished.
        this.adapter = new MyAdapter(this.getActivity().getLayoutInflater(), null);
        this.listView = this.view.findViewById(R.id.casesList);
        this.listView.setAdapter(this.adapter);
        this.actionsPanel.setVisibility(this.adapter.getCount() <= 0 ? View.GONE : View.VISIBLE);
        // Applies the initial state: the label reads "SELECT" and the share and delete buttons are
        // hidden.
        this.checkSelectMode();
        return this.view;
    }

    private void showEmptyDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext(), R.style.MyAlertDialogTheme);
        builder.setTitle("Warning");
        builder.setMessage("Please select at least one casebook.");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Every selected file is sent in one ACTION_SEND_MULTIPLE intent inside a chooser. The title
     * is plural only for more than one file: two files give "Share Casebooks...", one gives "Share
     * Casebook...".
     */
    private void shareFiles() {

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("application/octet-stream");
        ArrayList<Uri> uris = new ArrayList<>();
        Iterator<File> files = this.adapter.filesArray.iterator();

        while (files.hasNext()) {
            File file = files.next();
            // The authority is the package name plus ".provider". getUriForFile throws
            // IllegalArgumentException if no provider path configured in the manifest covers the
            // file.
            Uri uri = FileProvider.getUriForFile(this.getContext(), this.getContext().getPackageName() + ".provider", file);
            uris.add(uri);
        }

        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        Intent intent = new Intent(Intent.ACTION_CHOOSER);
        intent.putExtra(Intent.EXTRA_TITLE, "Share Casebook" + (this.adapter.filesArray.size() > 1 ? "s..." : "..."));
        intent.putExtra(Intent.EXTRA_INTENT, shareIntent);
        this.startActivity(intent);
    }

    /**
     * Returns the shown dialog so that a caller can attach a dismiss listener. The wording follows
     * the count: one file gives "Delete Casebook?" and three give "Delete Casebooks?".
     */
    private AlertDialog deleteFiles() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext(), R.style.MyAlertDialogTheme);
        builder.setTitle("Delete Casebook" + (adapter.filesArray.size() > 1 ? "s" : "") + "?");
        builder.setMessage("Are you sure want to delete " + (adapter.filesArray.size() > 1 ? "these" : "this") + " casebook" + (adapter.filesArray.size() > 1 ? "s" : "") + "? This action cannot be undone.");
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The loop reads filesArray but never changes it, so indexing stays valid. Each
                // removeFile rebuilds the adapter's array without that file before the file is
                // deleted from disk.
                for (int i = 0; i < adapter.filesArray.size(); ++i) {
                    File f = adapter.filesArray.get(i);
                    adapter.removeFile(f);
                    f.delete();
                }

                // A new empty list replaces the selection, and select mode is then left, so the
                // rows rebind unchecked.
                adapter.filesArray = new ArrayList<>();
                isInSelectMode = false;
                checkSelectMode();
                actionsPanel.setVisibility(adapter.getCount() <= 0 ? View.GONE : View.VISIBLE);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return builder.show();
    }

    /**
     * Updates the label and the button visibility, then empties the selection.
     * notifyDataSetChanged makes every row rebind, so its checkbox panel follows the mode and its
     * checkbox clears.
     */
    private void checkSelectMode() {
        this.selectButton.setText(this.isInSelectMode ? "CANCEL" : "SELECT");
        this.shareCasebookButton.setVisibility(this.isInSelectMode ? View.VISIBLE : View.GONE);
        this.deleteCasebookButton.setVisibility(!this.isInSelectMode ? View.GONE : View.VISIBLE);
        this.adapter.filesArray = new ArrayList<>();
        this.adapter.notifyDataSetChanged();
    }

    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        // initLoader reuses an existing loader with this id, so its result is delivered again
        // after a configuration change instead of loading anew.
        this.getLoaderManager().initLoader(LOAD_CASES, null, this);
    }

    /**
     * Returns the parsed casebook.json from the zip archive, or null when the archive has no such
     * entry. Lines are joined without separators, which JSON tolerates because newlines are only
     * whitespace there. The archive is closed on every way out.
     */
    private JSONObject extractCasebook(File caseFile) throws Exception {
        try (ZipFile zipFile = new ZipFile(caseFile)) {
            ZipEntry zipEntry = zipFile.getEntry("casebook.json");
            if (zipEntry == null) {
                return null;
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                InputStream inputStream = zipFile.getInputStream(zipEntry);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8096);

                try {
                    while (bufferedReader.ready()) {
                        stringBuilder.append(bufferedReader.readLine());
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                bufferedReader.close();
                inputStream.close();
                // Malformed JSON throws here and propagates to the caller, which is bindView's
                // catch.
                return new JSONObject(stringBuilder.toString());
            }
        }
    }

    public Loader<File[]> onCreateLoader(int id, Bundle args) {
        // Returns null for any id other than LOAD_CASES.
        return id != LOAD_CASES ? null : new CaseFilesLoader(this.getActivity());
    }

    public void onLoadFinished(Loader<File[]> loader, File[] data) {
        if (loader.getId() == LOAD_CASES) {
            this.adapter.changeFiles(data);
            this.actionsPanel.setVisibility(this.adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public void onLoaderReset(Loader<File[]> loader) {
        if (loader.getId() == LOAD_CASES) {
            // Passing null makes the adapter drop its file array while the loader's data is being
            // released.
            this.adapter.changeFiles(null);
            this.actionsPanel.setVisibility(this.adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Adds to the file list adapter a selection list, filesArray, that the fragment reads
     * directly.
     */
    private final class MyAdapter extends FileArrayAdapter {
        private LayoutInflater inflater = null;
        public ArrayList<File> filesArray = new ArrayList<>();


        public MyAdapter(LayoutInflater inflater, File[] files) {
            super(files);
            this.inflater = inflater;
        }

        /**
         * ArrayUtils.removeElement returns a new array without the first matching entry, and
         * changeFiles installs it.
         */
        public void removeFile(File file) {
            this.changeFiles(ArrayUtils.removeElement(this.mFiles, file));
        }

        public View newView(ViewGroup parent) {
            return this.inflater.inflate(R.layout.casemanager_case_list_item, parent, false);
        }

        /**
         * The name is set from the file name first. A name from casebook.json, when present,
         * replaces it further down.
         */
        public void bindView(int position, View itemView) {
            final File file = this.getItem(position);
            ((TextView) itemView.findViewById(R.id.caseName)).setText(this.getListName(file));
            ((TextView) itemView.findViewById(R.id.caseDate)).setText(this.getDate(file));
            // The cast requires the hosting activity to be MainActivity; any other host throws
            // ClassCastException on tap.
            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clicked) {
                    String path = file.getPath();
                    CasebookLoader.setCasebook(null);
                    ((MainActivity) CasesOnFileFragment.this.getActivity()).loadCasebook(path, true);
                }
            });
            CheckBox checkBox = itemView.findViewById(R.id.fileCheckBox);
            View checkBoxPanel = itemView.findViewById(R.id.fileCheckBoxPanel);
            // The listener is replaced before setChecked runs, because a recycled row's old
            // listener would otherwise add or remove the previous file.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Removing before adding keeps the file in the list at most once when
                    // setChecked(true) re-fires for an already selected file.
                    if (compoundButton.isChecked()) {
                        MyAdapter.this.filesArray.remove(file);
                        MyAdapter.this.filesArray.add(file);
                    } else {
                        MyAdapter.this.filesArray.remove(file);
                    }
                }
            });
            checkBoxPanel.setVisibility(CasesOnFileFragment.this.isInSelectMode ? View.VISIBLE : View.GONE);
            // Restores the checkbox from the selection, since the row view may have shown a
            // different file.
            checkBox.setChecked(this.filesArray.contains(file));
            View moreButton = itemView.findViewById(R.id.fileMore);

            try {
                // If the archive lacks casebook.json or cannot be read, the catch below runs and
                // the title stays derived from the file name. The more button and notes layout
                // are set for this file either way, so a recycled row keeps none of the last
                // file's.
                JSONObject casebook = CasesOnFileFragment.this.extractCasebook(file);
                if (casebook.optString("name", "").length() > 0) {
                    ((TextView) itemView.findViewById(R.id.caseName)).setText(casebook.optString("name"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            moreButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clicked) {
                    final Dialog dialog = new Dialog(CasesOnFileFragment.this.getContext());
                    dialog.setContentView(R.layout.file_more_dialog);
                    dialog.findViewById(R.id.fileShare).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View button) {
                            dialog.dismiss();
                            // In select mode this adds to the current selection, so shareFiles
                            // sends this file together with any files already checked. A file
                            // not checked is added for this share only, and a checked one is
                            // not added twice.
                            if (!CasesOnFileFragment.this.isInSelectMode) MyAdapter.this.filesArray.clear();
                            boolean added = !MyAdapter.this.filesArray.contains(file);
                            if (added) CasesOnFileFragment.this.adapter.filesArray.add(file);
                            CasesOnFileFragment.this.shareFiles();
                            // shareFiles builds its URIs and starts the chooser before returning,
                            // so removing the temporary entry afterwards does not affect the
                            // share.
                            if (added) MyAdapter.this.filesArray.remove(file);
                        }
                    });
                    dialog.findViewById(R.id.fileDelete).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View button) {
                            dialog.dismiss();
                            if (!CasesOnFileFragment.this.isInSelectMode) MyAdapter.this.filesArray.clear();
                            // A file not checked leaves the selection again if the delete is
                            // cancelled.
                            boolean added = !MyAdapter.this.filesArray.contains(file);
                            if (added) MyAdapter.this.filesArray.add(file);
                            AlertDialog confirm = CasesOnFileFragment.this.deleteFiles();
                            // The dismiss listener also runs after a confirmed delete. By then
                            // deleteFiles has replaced the selection with an empty list, so the
                            // remove changes nothing.
                            if (added) confirm.setOnDismissListener(d -> MyAdapter.this.filesArray.remove(file));
                        }
                    });
                    dialog.show();
                }
            });
            CaseNotesLayout notesLayout = itemView.findViewById(R.id.notesLayout);
            // Set on every bind, so the notes shown belong to this row's file.
            notesLayout.setCasebookFile(file);

        }

        private String getDate(File file) {
            // lastModified is in milliseconds, the unit Calendar.setTimeInMillis expects.
            long lastModified = file.lastModified();
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(lastModified);
            return DateFormat.format("dd-MMM-yyyy kk:mm:ss", c).toString();
        }

        public String getListName(File file) {
            // Drops the first run of digits and underscores found anywhere in the name, then the
            // last extension. "0042_Site.zip" becomes "Site", and "Site_A.zip" becomes "SiteA"
            // because the underscore is the first such run.
            return file.getName().replaceFirst("[0-9_]+", "").replaceAll("[.][^.]+$", "");
        }


    }
}
