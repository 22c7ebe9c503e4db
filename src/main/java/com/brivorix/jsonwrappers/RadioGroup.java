package com.brivorix.jsonwrappers;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A radio group field. Its "buttons" array holds objects with "label" and "value_when_checked";
 * selecting a button stores its value_when_checked as the field's "value".
 */
public class RadioGroup extends Field {
	private static final String TAG = RadioGroup.class.getSimpleName();

	public RadioGroup(JSONObject itemDefinition) {
		super(itemDefinition);
	}

	public static class Button {
		private JSONObject mObject = null;

		public Button(JSONObject button) {
			mObject = button;
		}

		public String getLabel() {
			return mObject.optString("label");
		}

		public String getValueWhenChecked() {
			return mObject.optString("value_when_checked");
		}
	}

	/**
	 * @throws JSONException when the field has no "buttons" array
	 */
	public Iterable<Button> getButtons() throws JSONException {
		return new IterableJSONArray<Button>(getJson().getJSONArray("buttons")) {
			@Override
			public Button convert(Object obj) {
				return new Button((JSONObject) obj);
			}
		};
	}

	/**
	 * @throws JSONException when there is no button at index
	 */
	public Button getButtonAt(int index) throws JSONException {
		return new Button(getJson().getJSONArray("buttons").getJSONObject(index));
	}

	/**
	 * @return the index of the button selected when the field has no value, -1 (none) when unset
	 */
	public int getDefaultSelection() {
		return getJson().optInt("default_selection", -1);
	}

	/**
	 * Stores the value of the button at index as the field value. An index with no button is
	 * logged and ignored.
	 */
	public void setSelectedIndex(int index) {
		try {
			setValue(getButtonAt(index).getValueWhenChecked());
		} catch (JSONException e) {
			Log.e(TAG, "Unable to select radio button " + index, e);
		}
	}
}
