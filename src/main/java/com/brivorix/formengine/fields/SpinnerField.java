/*
 * Shows a picklist in a Spinner whose rows come from a cursor, fetched by group name and, for
 * dependent lists, by a parent code. Position 0 is always a placeholder row, so cursor row n
 * appears at spinner position n+1. loadValues replaces the cursor, closing the old one, and then
 * reselects a label. onInvalidated reloads using the field's stored value, and selection changes
 * can run a change script.
 */
package com.brivorix.formengine.fields;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.formengine.EventListener;
import com.brivorix.formengine.FormEngine;
import com.brivorix.formengine.ScriptHandler;
import com.brivorix.provider.models.PicklistValues;

public class SpinnerField extends FormField {

	/**
	 * Size in dip applied to every row in getView.
	 */
	private int textSize;
	/**
	 * When true, loading is skipped until a parent code has been set.
	 */
	private boolean isChild = false;
	private String groupName = null;
	private String parentCode = null;
	/**
	 * Shown in row 0 only while no picklist rows are loaded; otherwise row 0 reads "(Please
	 * Select)".
	 */
	private String prompt = null;

	private Spinner spinner = null;
	private SpinnerAdapter adapter = null;

	public SpinnerField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpinnerField(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		// spinner and adapter are assigned only here, after inflation. Every other method
		// dereferences them and so relies on this having run.
		adapter = new SpinnerAdapter(this.getContext());
		spinner = (Spinner) findViewById(R.id.spinner);
		spinner.setAdapter(adapter);
		super.onFinishInflate();
	}

	public void setTextSize(int size) {
		this.textSize = size;
	}

	public void setIsChild(boolean value) {
		this.isChild = value;
	}

	public boolean isChild() {
		return this.isChild;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setParentCode(String parentCode) {
		this.parentCode = parentCode;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	@Override
	public void installOnBlurListener(ScriptHandler handler) throws Exception {
		throw new Exception(
				"OnBlur listener not valid for this type of field; use OnChange listener instead");
	}

	@Override
	public void installOnChangeListener(ScriptHandler handler) throws Exception {
		AdapterView.OnItemSelectedListener originalListener = spinner
				.getOnItemSelectedListener();
		spinner.setOnItemSelectedListener(new OnChangeListener(
				originalListener, this, handler));
	}

	private static class OnChangeListener extends
			EventListener<AdapterView.OnItemSelectedListener> implements
			AdapterView.OnItemSelectedListener {

		public OnChangeListener(AdapterView.OnItemSelectedListener originalListener,
				FormField field, ScriptHandler handler) {
			super(originalListener, field, handler);
		}

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view,
				int position, long id) {

			// This forwarding sits outside the try, so the earlier listener's exceptions
			// propagate. Only failures of the change script are logged.
			if (originalListener != null) {
				originalListener.onItemSelected(adapterView, view, position, id);
			}

			try {
				handler.handleOnChange(field);
			} catch (Exception e) {
				Log.w(TAG, e);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {

			// No script runs when the selection is cleared.
			if (originalListener != null) {
				originalListener.onNothingSelected(adapterView);
			}
		}
	}

	@Override
	public String getValue() throws Exception {
		// Returns the displayed label, so with row 0 selected it gives the placeholder text.
		return spinner.getSelectedItem().toString();
	}

	@Override
	public void setValue(String value) throws Exception {
		// A label that is not found maps to index 0, the placeholder.
		spinner.setSelection(adapter.getIndexForValue(value));
	}

	@Override
	public void onInvalidated() {
		try {
			String value = getField().getValue();
			loadValues(value);
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}

	public void cleanUp() {
		// Closes and drops the cursor; until a new one is set, the adapter reports only the
		// placeholder row.
		adapter.setCursor(null);
	}

	public String getValueForIndex(int index) {
		return adapter.getItemValue(index);
	}

	public String getCodeForIndex(int index) {
		return adapter.getItemCode(index);
	}

	public void loadValues(String value) throws Exception {

		// A child list with no parent code keeps its current rows and loads nothing.
		if (isChild && parentCode == null) {
			return;
		}

		cleanUp();

		Cursor cursor = null;
		// A failed lookup is logged and leaves cursor null, so only the placeholder is shown.
		try {
			cursor = FormEngine.getInstance().getPicklistValues()
					.getPicklistValues(groupName, parentCode);
		} catch (Exception e) {
			Log.w(TAG, e);
		}

		adapter.setCursor(cursor);
		// The spinner is notified before reselecting, so setValue works against the new rows.
		adapter.notifyDataSetChanged();
		if (value != null) {
			try {
				setValue(value);
			} catch (Exception e) {
				Log.w(TAG, e);
			}
		}

	}

	private class SpinnerAdapter extends BaseAdapter {

		private Context context = null;
		private Cursor cursor = null;

		public SpinnerAdapter(Context context) {
			this.context = context;
		}

		public void setCursor(Cursor cursor) {
			if (this.cursor != null) {
				this.cursor.close();
			}

			this.cursor = cursor;
		}

		@Override
		public int getCount() {
			// Example: a cursor of three rows gives a count of 4, and position 2 reads cursor row
			// 1.
			return cursor == null ? 1 : 1 + cursor.getCount();
		}

		@Override
		public Object getItem(int position) {
			if (position == 0) {
				if (getCount() == 1 && prompt != null) {
					return prompt;
				}
				return "(Please Select)";
			}
			if (cursor != null) {
				cursor.moveToPosition(position - 1);
				return PicklistValues.CursorUtil.getLabel(cursor);
			}

			return null;
		}

		public String getItemValue(int position) {
			if (position == 0) {
				return null;
			}

			cursor.moveToPosition(position - 1);
			return PicklistValues.CursorUtil.getLabel(cursor);
		}

		public String getItemCode(int position) {
			if (position != 0 && cursor != null) {
				cursor.moveToPosition(position - 1);
				return PicklistValues.CursorUtil.getCode(cursor);
			}

			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Compares labels, not codes, and returns the first match shifted by one past the
		 * placeholder; a match on cursor row 0 returns 1.
		 */
		public int getIndexForValue(String value) {
			if (cursor != null) {
				for (int i = 0; i < cursor.getCount(); ++i) {
					cursor.moveToPosition(i);
					String individualValue = PicklistValues.CursorUtil
							.getLabel(cursor);
					if (individualValue.equals(value))
						return i + 1;
				}
			}

			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			// Recycled views are reused; only a missing one is inflated from the platform's simple
			// spinner item layout.
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(
						android.R.layout.simple_spinner_item, viewGroup, false);
			}

			TextView textView = (TextView) view
					.findViewById(android.R.id.text1);
			textView.setText((String) getItem(position));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

			// The placeholder row is drawn grey and picklist rows black.
			if (position == 0) {
				textView.setTextColor(getResources().getColor(
						R.color.label_gray_color));

			} else {
				textView.setTextColor(getResources()
						.getColor(R.color.black));
			}

			return view;
		}

	}

}
