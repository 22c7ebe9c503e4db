/*
 * Wraps a radio-group field definition, reading its buttons, each button's label and checked
 * value, and the default selection directly from the underlying JSON without caching.
 */
package com.brivorix.jsonwrappers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A radio group field. Its "buttons" array holds objects with "label" and "value_when_checked";
 * the checked button's value_when_checked is the field's "value".
 */
public class RadioGroup extends Field {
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
		// The iterable converts lazily; every element must be a JSON object, or the cast in
		// convert throws ClassCastException.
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
		// Re-reads the array on each call and wraps the element in a new Button over the same JSON
		// object.
		return new Button(getJson().getJSONArray("buttons").getJSONObject(index));
	}

	/**
	 * @return the index of the button selected when the field has no value, -1 (none) when unset
	 */
	public int getDefaultSelection() {
		return getJson().optInt("default_selection", -1);
	}
}
