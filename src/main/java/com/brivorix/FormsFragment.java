/*
 * Shows the loaded casebook as one vertical scrolling list of form panels and keeps MainActivity's
 * drawer list in step with it. CasebookLoader holds the casebook that the adapter, the toolbar
 * buttons and the public add, remove and focus methods all read. Scroll callbacks record the
 * current row in firstVisiblePosition, mark that row's view as selected, and, once scrolling
 * stops, check the matching drawer entry. The save, share and delete buttons act on the same
 * casebook, and share saves the archive first through an async task and opens the chooser only
 * after the save succeeds.
 */
package com.brivorix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.brivorix.formengine.FormEngine;
import com.brivorix.jsonwrappers.AttachmentForm;
import com.brivorix.jsonwrappers.Casebook;
import com.brivorix.jsonwrappers.CasebookItem;
import com.brivorix.jsonwrappers.Form;
import com.brivorix.jsonwrappers.FormsetItem;
import com.brivorix.utils.CasebookLoader;
import com.brivorix.utils.SaveCasebookTask;
import com.brivorix.views.FormsetPanel;
import com.brivorix.views.PreCachingLayoutManager;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FormsFragment extends Fragment {
    
    /**
     * Root view handed to onViewCreated; the view lookups and button wiring go through it.
     */
    private View rootView = null;

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    /**
     * Kept as a field because the scroll listener and the public add, remove and focus methods use
     * it to find row views and to scroll.
     */
    private PreCachingLayoutManager mLayoutManager;
    /**
     * Shows the casebook name. The save and share buttons read it back, falling back to the
     * formset name when it holds only whitespace.
     */
    private EditText caseNameEditText;
    private LayoutInflater inflater;
    /**
     * Label font size from shared preferences. onBindViewHolder uses it, scaled by 1.2, for each
     * form's title.
     */
    int labelTextSize;
    private int lastPageIndex = -1;
    /**
     * Row whose view was last marked selected, so that view can be unselected when the current row
     * changes; -1 means none is recorded.
     */
    int previousVisiblePosition = 0;
    /**
     * Adapter position of the row treated as current, set by onScrolled and by the methods that
     * scroll the list in code.
     */
    int firstVisiblePosition = 0;
    boolean isFocusRequested = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept for later use by the fragment; the layout is inflated without attaching it, because
        // the fragment manager adds the returned view to the container.
        this.inflater = inflater;
        ((MainActivity)getActivity()).initESDView();
        return inflater.inflate(R.layout.fragment_forms, container, false);
    }

    /**
     * Checks and scrolls to the last child of drawer group 0, which stands for the attachment
     * forms. With group 0 expanded, its header is flat position 0 and child i is at i + 1, so a
     * child count of 5 selects flat position 5, child index 4. Returns false in every path.
     */
    private boolean indicateAttachmentsItem() {
        if (getActivity() == null) return false;
        ExpandableListView listView = ((MainActivity)getActivity()).getListView();
        listView.expandGroup(0);
        MainActivity.MyExpandableListAdapter adapter = ((MainActivity)getActivity()).getAdapter();
        boolean result = false;
        int childIndex = adapter.getChildrenCount(0);
        listView.setItemChecked(childIndex,true);
        listView.smoothScrollToPosition(childIndex);
        return result;
    }

    /**
     * Checks the drawer child for the first group-0 entry whose form id occurs in itemName, using
     * the same i + 1 flat offset. Example: a match at child 2 checks flat position 3. With no
     * match childIndex stays 0, so the first child, flat position 1, is checked. Returns false in
     * every path.
     */
    private boolean indicateItem(String itemName) {
        if (getActivity() == null) return false;
        ExpandableListView listView = ((MainActivity)getActivity()).getListView();
        listView.expandGroup(0);
        MainActivity.MyExpandableListAdapter adapter = ((MainActivity)getActivity()).getAdapter();
        int childIndex = 0;
        boolean result = false;
        for (int i = 0; i < adapter.getChildrenCount(0); i++) {
            FormsetItem item = new FormsetItem((JSONObject) adapter.getItem(i));
            if (itemName.contains(item.getFormId())) {
                childIndex = i;
                break;
            }
        }
        listView.setItemChecked(childIndex + 1,true);
        listView.smoothScrollToPosition(childIndex + 1);
        return result;
    }

    /**
     * Ignores its argument and moves the selected state from the row at previousVisiblePosition to
     * the row at firstVisiblePosition, then records that row as the previous one. Rows that are
     * off screen have no view, so they are skipped. Always returns false.
     */
    private boolean indicateSubItem(String itemName) {
        if (getActivity() == null) return false;
        if (previousVisiblePosition != -1) {
            View view = mLayoutManager.findViewByPosition(previousVisiblePosition);
            if (view != null)
                view.setSelected(false);
        }
        if (firstVisiblePosition != -1) {
            View view = mLayoutManager.findViewByPosition(firstVisiblePosition);
            if (view != null)
                view.setSelected(true);
            previousVisiblePosition = firstVisiblePosition;
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        rootView = view;
        mRecyclerView = rootView.findViewById(R.id.forms_scroll_panel);
        // The RecyclerView's own size does not depend on its content, so adapter changes need not
        // trigger a full relayout of the list.
        mRecyclerView.setHasFixedSize(true);
        //Increase cache size
        mRecyclerView.setItemViewCacheSize(20);
        //Enable drawing cache
        mRecyclerView.setDrawingCacheEnabled(true);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // use a linear layout manager
        mLayoutManager = new PreCachingLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The preference key is itself a string resource, and the default comes from an integer
        // resource.
        labelTextSize = sharedPref.getInt(getString(R.string.label_font_size),getResources().getInteger(R.integer.default_label_font_size));
        SnapHelper snapHelper = new SnapHelper() {
            @Override
            public android.view.View findSnapView(RecyclerView.LayoutManager layoutManager) {
                return null;
            }

            @Override
            public int[] calculateDistanceToFinalSnap(@NonNull  RecyclerView.LayoutManager layoutManager, @NonNull  android.view.View targetView) {
                return new int[0];
            }

            @Override
            public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
                return 0;
            }
        };
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public int allPixelsDate = 0;
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // The drawer is updated only when scrolling stops, not on every scroll frame.
                boolean isScrollIdle = (newState == RecyclerView.SCROLL_STATE_IDLE);
                if (isScrollIdle && CasebookLoader.getCasebook() != null){
                    try {
                        // Positions below the casebook item count are casebook forms and map to
                        // the drawer entry named by that item. Any higher position is an
                        // attachment row, so the attachments entry is checked instead.
                        if (firstVisiblePosition < CasebookLoader.getCasebook().getItems().length()) {
                            indicateItem(CasebookLoader.getCasebook().getItems().getJSONObject(firstVisiblePosition).optString("name"));
                        }
                        else {
                            indicateAttachmentsItem();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // A row taller than the screen is never completely visible, and this call then
                // returns -1.
                firstVisiblePosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
                if (firstVisiblePosition == -1) {
                    // Fallback for such tall rows: when scrolling up (dy < 0) the top partly
                    // visible row is taken. Otherwise the bottom partly visible row is taken, so a
                    // downward scroll moves the current row forward.
                    if (dy < 0) {
                        firstVisiblePosition = mLayoutManager.findFirstVisibleItemPosition();
                    }
                    else {
                        firstVisiblePosition = mLayoutManager.findLastVisibleItemPosition();
                    }
                }
                indicateSubItem("");
            }
        });

        // use mLayoutManager to control the behavior
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter keeps the casebook passed here. With no casebook loaded it reports zero
        // rows.
        mAdapter = new FormsFragment.MyAdapter(CasebookLoader.getCasebook());
        mRecyclerView.setAdapter(mAdapter);
        if (CasebookLoader.getCasebook() != null) {
            // Posted so it runs after the first layout pass. It starts the list at the top and
            // checks flat position 1, the first child of drawer group 0, matching row 0. Errors
            // such as a missing activity are printed rather than thrown.
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mRecyclerView.scrollToPosition(0);
                        ExpandableListView listView = ((MainActivity) getActivity()).getListView();
                        listView.expandGroup(0);
                        listView.setItemChecked(1, true);
                        listView.smoothScrollToPosition(1);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        caseNameEditText = rootView.findViewById(R.id.casebookNameEditText);
        // refresh() shows the casebook name and, like the adapter above, does nothing while no
        // casebook is loaded.
        refresh();
        ((MainActivity)getActivity()).dismissProgress();

        caseNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done hides the soft keyboard and drops focus. The listener returns false, so the
                // platform's default handling of the action still runs.
                if (actionId ==  EditorInfo.IME_ACTION_DONE){
                    InputMethodManager mgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(caseNameEditText.getApplicationWindowToken(), 0);
                    caseNameEditText.clearFocus();
                }
                return false;
            }
        });

        ImageView editButton = rootView.findViewById(R.id.editCasebookNameButton);
        Drawable editIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_edit, new ContextThemeWrapper(getContext(), R.style.IconsTheme).getTheme());
        editButton.setImageDrawable(editIcon);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus must move to the field before showSoftInput, because the input method
                // opens the keyboard for the focused view.
                caseNameEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.showSoftInput(caseNameEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        ImageView saveButton = rootView.findViewById(R.id.saveCasebookButton);
        Drawable saveIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_save, new ContextThemeWrapper(getContext(), R.style.IconsTheme).getTheme());
        saveButton.setImageDrawable(saveIcon);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	final Casebook casebook = CasebookLoader.getCasebook();
                // A blank or whitespace-only name falls back to the formset's name. A non-blank
                // name is stored as typed, untrimmed.
                if (caseNameEditText.getText().toString().trim().length() > 0) {
                    casebook.setName(caseNameEditText.getText().toString());
                }
                else {
                    casebook.setName(casebook.getFormset().getName());
                }
                
                ((MainActivity)getActivity()).saveCasebook();
            } 
            
        });

        ImageView shareButton = rootView.findViewById(R.id.shareCasebookButton);
        Drawable shareIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_share, new ContextThemeWrapper(getContext(), R.style.IconsTheme).getTheme());
        shareButton.setImageDrawable(shareIcon);
        shareButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Casebook casebook = CasebookLoader.getCasebook();
            if (caseNameEditText.getText().toString().trim().length() > 0) {
                casebook.setName(caseNameEditText.getText().toString());
            }
            else {
                casebook.setName(casebook.getFormset().getName());
            }
            // The save runs as an async task. Sharing starts only in SaveTask.onPostExecute, once
            // the save has succeeded, so the archive exists before a Uri is made for it.
            SaveTask saveTask = new SaveTask(getContext(), CasebookLoader.getCasebook(), BrivorixApplication.getInstance().getCasebookPath() + File.separator + casebook.getArchiveName() + "." + getString(R.string.casebook_extension));
            saveTask.execute();
        }

        });

        ImageView deleteButton = rootView.findViewById(R.id.deleteCasebookButton);
        Drawable deleteIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_delete, new ContextThemeWrapper(getContext(), R.style.IconsTheme).getTheme());
        deleteButton.setImageDrawable(deleteIcon);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path is built when the button is pressed, before the dialog shows. The
                // confirm handler therefore deletes the archive of the casebook loaded at that
                // moment.
                final String path = BrivorixApplication.getInstance().getCasebookPath() + "/" + CasebookLoader.getCasebook().getArchiveName() + "." + getResources().getString(R.string.casebook_extension);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.MyAlertDialogTheme);
                    builder.setTitle("Delete Casebook?");
                    builder.setMessage("Are you sure want to delete this casebook? This action cannot be undone.");
                    builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // On confirm, the archive file and the whole temp directory are
                            // removed, the loaded casebook is cleared, and the activity goes back.
                            // Cancel does nothing more than close the dialog.
                            new File(path).delete();
                            Utilities.recursiveDelete(BrivorixApplication.getInstance().getCasebookTempPath());
                            CasebookLoader.setCasebook(null);
                            getActivity().onBackPressed();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
            }

        });
    }

    public void removeForm(int position) {
        // Unselects the current row's view before the list changes, so no stale highlight is left
        // on a recycled view.
        View view = mLayoutManager.findViewByPosition(firstVisiblePosition);
        if (view != null)
            view.setSelected(false);
        isFocusRequested = true;
        // RecyclerView expects the casebook item to be removed already before this notification.
        // The list then scrolls to the row before it, or to the new first row. The JSONException
        // from a missing item at scrollPosition is caught, so the scroll still happens.
        mRecyclerView.getAdapter().notifyItemRemoved(position);
        previousVisiblePosition = -1;
        // Example: removing position 3 scrolls to row 2, and removing position 0 scrolls to row 0.
        int scrollPosition = Math.max(position - 1, 0);
        if (
                position != -1
        ) {
            mLayoutManager.scrollToPositionWithOffset(scrollPosition, 0);
            // firstVisiblePosition is set to the removed index, which now holds the row that
            // followed it. The drawer, however, is pointed at the item at scrollPosition.
            firstVisiblePosition = position;
            previousVisiblePosition = firstVisiblePosition;
            CasebookItem item;
			try {
				item = new CasebookItem(CasebookLoader.getCasebook().getItems().getJSONObject(scrollPosition));

            	indicateItem(item.getFormName());
			} catch (JSONException e) {
				e.printStackTrace();
			}
    }
    }

    /**
     * The attachment is expected to be in the casebook already, so getItemCount includes it and
     * the new row is the last one. The method notifies that insert, scrolls to it and checks the
     * attachments drawer entry. lastPosition is -1 only when the count is 0.
     */
    public void addAttachmentForm(AttachmentForm attachment) {
        View view = mLayoutManager.findViewByPosition(firstVisiblePosition);
        if (view != null)
            view.setSelected(false);
        isFocusRequested = true;
        int lastPosition = mRecyclerView.getAdapter().getItemCount() - 1;
        mRecyclerView.getAdapter().notifyItemInserted(lastPosition);
        if (lastPosition != -1){
            mLayoutManager.scrollToPositionWithOffset(lastPosition, 0);
            firstVisiblePosition = lastPosition;
            indicateAttachmentsItem();
        }
    }

    /**
     * Removes the last visible attachment page from the casebook, then fully rebinds the list,
     * because the removed row's position is not computed here. The method then scrolls to the new
     * last row and checks the attachments entry. A JSONException from the removal is printed, and
     * the refresh still runs.
     */
    public void removeAttachmentForm() {
        try {
            CasebookLoader.getCasebook().removeAttachmentLastVisiblePage();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mRecyclerView.getAdapter().notifyDataSetChanged();
        View view = mLayoutManager.findViewByPosition(firstVisiblePosition);
        if (view != null)
            view.setSelected(false);
        isFocusRequested = true;
        int lastPosition = mRecyclerView.getAdapter().getItemCount() - 1;
        if (lastPosition != -1) {
            mLayoutManager.scrollToPositionWithOffset(lastPosition, 0);
            firstVisiblePosition = lastPosition;
            indicateAttachmentsItem();
        }
    }

    public void addForm(Form form) {
        View view = mLayoutManager.findViewByPosition(firstVisiblePosition);
        if (view != null)
            view.setSelected(false);
        isFocusRequested = true;
        int lastPosition = -1;
        // The loop does not stop at a match, so the last casebook item whose form name occurs in
        // form's name gives the inserted position. Example: matches at rows 1 and 4 give 4.
        for (int i = 0; i < CasebookLoader.getCasebook().getItems().length(); i++) {
            CasebookItem item;
            try {
                item = new CasebookItem(CasebookLoader.getCasebook().getItems().getJSONObject(i));
                if (form.getName().contains(item.getFormName()))
                    lastPosition = i;

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        mRecyclerView.getAdapter().notifyItemInserted(lastPosition);
        if (lastPosition != -1) {
            mLayoutManager.scrollToPositionWithOffset(lastPosition,0);
            firstVisiblePosition = lastPosition;
            indicateItem(form.getName());
        }
    }

    /**
     * "attachment" targets position items.length(), the first attachment row. Example: with 4
     * items it scrolls to row 4. Any other name targets the first item whose form name it
     * contains.
     */
    public void focusOnView(String viewName) {
        isFocusRequested = true;
        int scrollPosition = -1;
        if ("attachment".equals(viewName)) {
            scrollPosition = CasebookLoader.getCasebook().getItems().length();
        }
        else {
            scrollPosition = -1;
            for (int i = 0; i < CasebookLoader.getCasebook().getItems().length(); i++) {
                CasebookItem item;
                try {
                    item = new CasebookItem(CasebookLoader.getCasebook().getItems().getJSONObject(i));
                    if (viewName.contains(item.getFormName())) {
                        scrollPosition = i;
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Nothing happens when no row matches or the target is already the current row, so
        // repeated requests do not scroll again or move the drawer.
        if (
                scrollPosition != -1 &&
                        scrollPosition != firstVisiblePosition
        ) {
            View view = mLayoutManager.findViewByPosition(previousVisiblePosition);
            if (view != null)
                view.setSelected(false);
            mLayoutManager.scrollToPositionWithOffset(scrollPosition, 0);
            firstVisiblePosition = scrollPosition;
            if ("attachment".equals(viewName)) {
                indicateAttachmentsItem();
            }
            else {
                indicateItem(viewName);
            }
        }
    }

    public void refresh() {
        // With no casebook loaded there is nothing to show. An empty stored name is displayed as
        // the formset's name.
        if (CasebookLoader.getCasebook() == null) return;
        String name = CasebookLoader.getCasebook().getName();
        if (name.length() == 0) {
            name = CasebookLoader.getCasebook().getFormset().getName();
        }
        if (caseNameEditText != null) {
            final String n = name;
            // The text is set through post, so it runs on the main thread after the work already
            // queued for the field.
            caseNameEditText.post(new Runnable() {
                @Override
                public void run() {
                    caseNameEditText.setText(n);
                }
            });
        }
    }

    /**
     * Binds one FormsetPanel per row. Rows 0 to items.length() - 1 are the casebook's forms, and
     * the rows after them are the visible attachment forms. The casebook passed to the constructor
     * supplies the row count.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        public class ViewHolder extends RecyclerView.ViewHolder {
            public FormsetPanel mFormsetPanel;
    
            public ViewHolder(final FormsetPanel view) {
                super(view);
                mFormsetPanel = view;
            }
        }
        private Casebook mCasebook;
    
        public MyAdapter(Casebook casebook) {
            this.mCasebook = casebook;
        }
    
        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FormsetPanel vg = new FormsetPanel(FormsFragment.this.getContext(), null);
            vg.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new ViewHolder(vg);
        }
    
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            ViewGroup formContentPanel = holder.mFormsetPanel.findViewById(R.id.form_content_panel);
            // A recycled panel still holds the previous form's views, so they are cleared before
            // the new form is inflated.
            formContentPanel.removeAllViews();
            Form form = null;
            // Positions past the casebook items show the visible attachment forms
            if (position >=  getItemCount() - mCasebook.getVisibleAttachmentItems().length()) {
                form = CasebookLoader.getCasebook().getAttachmentVisibleForms().get(position - mCasebook.getItems().length());
            }
            else {
                form = CasebookLoader.getCasebook().getForm(position);
            }
            // The form is stored as the panel's tag so onViewRecycled can find which form to tear
            // down.
            holder.mFormsetPanel.setTag(form);
            if (form.getDisplayName() != null && form.getDisplayName().length() > 0) {
                holder.mFormsetPanel.findViewById(R.id.label).setVisibility(View.VISIBLE);
                TextView label = holder.mFormsetPanel.findViewById(R.id.label);
                label.setText(form.getDisplayName());
                // The size is in dip and scaled by 1.2; a preference of 15 gives 18.
                label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelTextSize * 1.2F);
            }
            else {
                holder.mFormsetPanel.findViewById(R.id.label).setVisibility(View.GONE);
            }

            try {
                FormEngine formEngine = FormEngine.getInstance();
                formEngine.inflateForm(FormsFragment.this.getActivity(), form, holder.mFormsetPanel.findViewById(R.id.form_content_panel));
            }
            catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(getActivity(), R.string.problem_loading_form, Toast.LENGTH_LONG).show();
            }
        }
    
        @Override
        public void onViewRecycled(ViewHolder holder) {
            // Pairs with inflateForm in onBindViewHolder. The form from the tag gets onFormDestroy
            // and then deflateForm before the panel is reused.
            Form form = (Form) holder.mFormsetPanel.getTag();
            FormEngine.getInstance().onFormDestroy(form);
            FormEngine.getInstance().deflateForm(form);
        }

        @Override
        public int getItemCount() {
            if (mCasebook == null) return(0);
            return(mCasebook.getItems().length() +
                mCasebook.getVisibleAttachmentItems().length());
        }
    
    }

/**
 * Saves the casebook in the background through SaveCasebookTask. On success it shares the saved
 * archive through a chooser, and on failure it shows a toast and shares nothing.
 */
protected final class SaveTask extends SaveCasebookTask {
        
        private ProgressDialog mSavingDialog = null;

        public SaveTask(Context context,
                                    Casebook casebook, String savePath) {
            super(context, casebook, savePath);
        }

        @Override
        protected void onPostExecute(Exception result) {
            // A non-null result is the failure from the save, so sharing is skipped.
            if (result != null) {
                Toast.makeText(getContext(), R.string.casebook_save_failed, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            // Sent as generic binary data, so the chooser offers any app that accepts arbitrary
            // files.
            intent.setType("application/octet-stream");
            String filePath = BrivorixApplication.getInstance().getCasebookPath() + "/" + CasebookLoader.getCasebook().getArchiveName() + "." + getResources().getString(R.string.casebook_extension);

            ArrayList<Uri> casebookUris = new ArrayList<Uri>();

            File casebookArchiveFile = new File(filePath);
            // The authority is the package name plus ".provider" and must match a FileProvider
            // declared for the app. FileProvider throws IllegalArgumentException for a file
            // outside its configured paths.
            Uri uriFile = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", casebookArchiveFile);
            casebookUris.add(uriFile);

            // Add data to the intent, the receiving app will decide
            // what to do with it.
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, casebookUris);
            final Intent chooser = new Intent(Intent.ACTION_CHOOSER);
            chooser.putExtra(Intent.EXTRA_TITLE, "Share " + CasebookLoader.getCasebook().getName());

            chooser.putExtra(Intent.EXTRA_INTENT, intent);
            // The Handler uses the current thread's looper, which is the main thread in
            // onPostExecute. The chooser therefore starts on the main thread 500 ms later.
            Handler h = new Handler();
            h.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    startActivity(chooser);
                }
            }, 500);
        }

        }

}
