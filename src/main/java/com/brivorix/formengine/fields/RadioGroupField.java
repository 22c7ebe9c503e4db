/*
 * Binds a form field to the RadioButtonGroup view with id radioGroup and to a JSON button list
 * built from the field's definition. getValue maps the checked view id to a JSON button and
 * returns that button's checked value. setValue finds a button by value and checks the view at
 * that position. Only change scripts can be attached; asking for a blur listener throws.
 */
package com.brivorix.formengine.fields;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RadioGroup;

import com.brivorix.R;
import com.brivorix.formengine.EventListener;
import com.brivorix.formengine.ScriptHandler;
import com.brivorix.views.widgets.RadioButtonGroup;

import java.util.Iterator;

public class RadioGroupField extends FormField {

	public RadioGroupField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RadioGroupField(Context context) {
		super(context);
	}

	@Override
	public void installOnBlurListener(ScriptHandler handler) throws Exception {
		throw new Exception(
				"OnBlur listener not valid for this type of field; use OnChange listener instead");
	}

	@Override
	public void installOnChangeListener(ScriptHandler handler) throws Exception {

		RadioButtonGroup group = (RadioButtonGroup) findViewById(R.id.radioGroup);
		// The current listener is captured before it is replaced, so the wrapper can still forward
		// to it. Installing twice chains the two wrappers, and the script then runs twice.
		RadioGroup.OnCheckedChangeListener originalListener = group
				.getOnCheckedChangeListener();
		group.setOnCheckedChangeListener(new OnChangeListener(originalListener,
				this, handler));
	}

	private class OnChangeListener extends
			EventListener<RadioGroup.OnCheckedChangeListener> implements
			RadioGroup.OnCheckedChangeListener {

		public OnChangeListener(RadioGroup.OnCheckedChangeListener originalListener,
				FormField field, ScriptHandler handler) {
			super(originalListener, field, handler);
		}

		@Override
		public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
			try {

				// The earlier listener runs first, then the change script. An exception from
				// either is logged and swallowed so the view keeps working.
				if (originalListener != null) {
					originalListener.onCheckedChanged(radioGroup, checkedId);
				}

				handler.handleOnChange(field);
			} catch (Exception e) {
				Log.w(TAG, e);
			}
		}
	}

	@Override
	public String getValue() throws Exception {

		com.brivorix.jsonwrappers.RadioGroup radioGroup = new com.brivorix.jsonwrappers.RadioGroup(
				getField().getJson());
		RadioButtonGroup view = (RadioButtonGroup) findViewById(R.id.radioGroup);

		int radioButtonId = view.getCheckedRadioButtonId();
		// no button checked yet: no value
		if (radioButtonId == -1)
			return null;

		// The checked view id is used as a position into the JSON button list, so view ids and
		// list positions are expected to match.
		com.brivorix.jsonwrappers.RadioGroup.Button checkedButton = radioGroup.getButtonAt(radioButtonId);
		return checkedButton.getValueWhenChecked();
	}

	@Override
	public void setValue(String value) throws Exception {

		com.brivorix.jsonwrappers.RadioGroup group = new com.brivorix.jsonwrappers.RadioGroup(
				getField().getJson());
		// i counts buttons up to the first one whose checked value equals value. For example,
		// values "a", "b", "c" and value "b" give i = 1. With no match, i ends at the button
		// count.
		int i = 0;

		for (com.brivorix.jsonwrappers.RadioGroup.Button button : group
				.getButtons()) {
			if (button.getValueWhenChecked().equals(value)) {
				break;
			}
			i++;
		}

		RadioButtonGroup radioButtonGroup = (RadioButtonGroup) findViewById(R.id.radioGroup);
		radioButtonGroup.check(i);
	}

}
