/*
 * Backs an expandable list in which each header is a group and the forms under it are children,
 * each carrying a chosen count. Group and child views find their Header and FormChild by position,
 * going through the listDataHeader list and then the listDataChild map, so the map needs a list
 * for every header in the list. Each child row has add and remove icons that change
 * FormChild.number within the form's limits, recolour both icons through refreshButtons and mark
 * that row as the selected form. The selected group and form are kept as positions and drawn bold,
 * and changing either one invalidates the list so the rows are rebuilt.
 */
package com.brivorix.views;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.brivorix.MainActivity;
import com.brivorix.R;
import com.brivorix.jsonwrappers.FormsetItem;

import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {
    /**
     * Position of the bold group, with -1 meaning none; getGroupView compares it with
     * groupPosition.
     */
    private int selectedGroup = -1;
    /**
     * Only a child position is stored, not its group, so the child at this index is drawn bold
     * under every expanded group.
     */
    private int selectedForm = -1;

    /**
     * Group entry: type picks the icon in getGroupView and description is the text shown, through
     * toString.
     */
    public class Header {
        public int type;
        public String description;

        public Header(int type, String description) {
            this.type = type;
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * Child entry pairing a form with how many of it are chosen; number starts at the form's
     * minimum, so a form with min 1 starts at 1.
     */
    public class FormChild {
        public int number = 0;
        public FormsetItem formsetItem;

        public FormChild(FormsetItem formsetItem) {
            this.formsetItem = formsetItem;
            number = formsetItem.getMin();
        }

        @Override
        public String toString() {
            return formsetItem.getDisplayName();
        }
    }

    private Context context;
    private List<Header> listDataHeader; // header titles
    // forms listed under each header
    private HashMap<Header, List<FormChild>> listDataChild;

    /**
     * Leaves context and both collections null, so view and count calls on an instance built this
     * way cannot work.
     */
    public ExpandableListAdapter() {
    }

    public ExpandableListAdapter(Context context, List<Header> listDataHeader,
                                 HashMap<Header, List<FormChild>> listChildData) {
        this.context = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listChildData;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Uses the Header at this position as the map key; Header does not override equals or
        // hashCode, so the key must be the very instance held in listDataHeader.
        return this.listDataChild.get(this.listDataHeader.get(groupPosition))
                .get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        // Captured as final so the click listeners below read, change and show this same object.
        final FormChild formChild = (FormChild) getChild(groupPosition, childPosition);

        // Only inflates when the list has no recycled row to reuse; otherwise the old row is
        // rebound below.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item, null);
        }

        TextView formNameView = (TextView) convertView
                .findViewById(R.id.formName);

        formNameView.setText(formChild.formsetItem.getDisplayName());

        final TextView listItemNumber = (TextView) convertView.findViewById(R.id.pageCount);
        listItemNumber.setText(formChild.number + "");

        final ImageView addImageView = (ImageView) convertView.findViewById(R.id.addFormImageView);
        final ImageView removeImageView = (ImageView) convertView.findViewById(R.id.removeFormImageView);

        addImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Add works while the count is below max, or with no limit for attachment forms;
                // with max 3 and number 2 a tap gives 3, and later taps do nothing.
                if (formChild.formsetItem.getMax() > formChild.number || formChild.formsetItem.isAttachmentForm()) {
                    ((FormChild) getChild(groupPosition, childPosition)).number = ((FormChild) getChild(groupPosition, childPosition)).number + 1;
                    listItemNumber.setText(formChild.number + "");
                    refreshButtons(formChild, addImageView, removeImageView);
                    // setSelectedForm invalidates the data set, so the list rebuilds and this row
                    // comes back bold.
                    setSelectedForm(childPosition);

                }
            }
        });

        removeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Remove works only while the count is above min; with min 1 the count stops at 1.
                if (formChild.formsetItem.getMin() < formChild.number) {
                    ((FormChild) getChild(groupPosition, childPosition)).number = ((FormChild) getChild(groupPosition, childPosition)).number - 1;
                    listItemNumber.setText(formChild.number + "");

                    refreshButtons(formChild, addImageView, removeImageView);
                    setSelectedForm(childPosition);

                }
            }
        });

        // Set on each bind because a recycled row may still show another form's icon colours.
        refreshButtons(formChild, addImageView, removeImageView);
        if(selectedForm == childPosition )
        {
            formNameView.setTypeface(null, Typeface.BOLD);
        }
        else
        {
            formNameView.setTypeface(null, Typeface.NORMAL);

        }
        return convertView;
    }

    /**
     * Colours each icon by the same tests the click handlers use, black when a tap would change
     * the count and gray when it would do nothing: add is black below max or for an attachment
     * form, remove is black above min.
     */
    private void refreshButtons(FormChild formChild, ImageView addImageView, ImageView removeImageView) {
        if (formChild.formsetItem.getMax() > formChild.number || formChild.formsetItem.isAttachmentForm() ) {
            addImageView.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_add_circle_outline,
                    new ContextThemeWrapper(context, R.style.IconsBlack).getTheme()));
        } else {
            addImageView.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_add_circle_outline,
                    new ContextThemeWrapper(context, R.style.IconsGray).getTheme()));
        }

        if (formChild.formsetItem.getMin() < formChild.number) {
            removeImageView.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_remove_circle_outline,
                    new ContextThemeWrapper(context, R.style.IconsBlack).getTheme()));
        } else {
            removeImageView.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_remove_circle_outline,
                    new ContextThemeWrapper(context, R.style.IconsGray).getTheme()));
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Uses the same header-keyed lookup as getChild, so each header needs its own entry in the
        // map.
        return this.listDataChild.get(this.listDataHeader.get(groupPosition))
                .size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        Header header = (Header) getGroup(groupPosition);


        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_group, null);
        }

        TextView listHeader = (TextView) convertView
                .findViewById(R.id.listHeader);
        listHeader.setText(header.toString());
        // Only form headers get an expand arrow at the right, less when expanded and more when
        // collapsed; case-on-file and settings headers get just a leading icon.
        if (header.type == MainActivity.SCREEN_TYPE_FORM) {

            if (isExpanded) {
                listHeader.setCompoundDrawablesWithIntrinsicBounds(
                        VectorDrawableCompat.create(context.getResources(), R.drawable.ic_description,
                                new ContextThemeWrapper(context, R.style.IconsTheme).getTheme()),
                        null, VectorDrawableCompat.create(context.getResources(), R.drawable.ic_expand_less,
                                new ContextThemeWrapper(context, R.style.IconsTheme).getTheme()), null);
            } else {
                listHeader.setCompoundDrawablesWithIntrinsicBounds(
                        VectorDrawableCompat.create(context.getResources(), R.drawable.ic_description,
                                new ContextThemeWrapper(context, R.style.IconsTheme).getTheme()),
                        null, VectorDrawableCompat.create(context.getResources(), R.drawable.ic_expand_more,
                                new ContextThemeWrapper(context, R.style.IconsTheme).getTheme()), null);
            }
        } else if (header.type == MainActivity.SCREEN_TYPE_CASEONFILE) {

            listHeader.setCompoundDrawablesWithIntrinsicBounds(
                    VectorDrawableCompat.create(context.getResources(), R.drawable.ic_save,
                            new ContextThemeWrapper(context, R.style.IconsTheme).getTheme()), null, null, null);
        } else if (header.type == MainActivity.SCREEN_TYPE_SETTINGS) {
            listHeader.setCompoundDrawablesWithIntrinsicBounds(
                    VectorDrawableCompat.create(context.getResources(), R.drawable.ic_settings,
                            new ContextThemeWrapper(context, R.style.IconsTheme).getTheme()), null, null, null);
        }
        // Typeface is set in both branches so a recycled header does not keep another position's
        // bold.
        if (selectedGroup == groupPosition) {
            listHeader.setTypeface(null, Typeface.BOLD);
        } else {
            listHeader.setTypeface(null, Typeface.NORMAL);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which shift when the data changes, so they are not reported as
        // stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Invalidating the data set makes the list rebuild its rows, moving the bold header to the new
     * position.
     */
    public void setSelectedGroup(int pos) {
        this.selectedGroup = pos;

        this.notifyDataSetInvalidated();

    }

    /**
     * Called by the add and remove handlers as well as from outside.
     */
    public void setSelectedForm(int pos) {
        this.selectedForm = pos;
        this.notifyDataSetInvalidated();

    }
}
