/*
 * Wraps a mutable JSON object that holds one field's name, type, label, prompt, value, value
 * object, GUID and clone flags, reading and writing it in place. Changes to the value, value
 * object and GUID are reported to a single ElementChangedObserver. The observer starts as a no-op
 * so the mutators can call it unconditionally. The attachment and clone flag setters write without
 * notifying anyone.
 */
package com.brivorix.jsonwrappers;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * A class for a JSON object representing a field value
 *
 */
public class Element {
	private static final String TAG = Element.class.getSimpleName();
	
	/**
	 * Tells the observer which mutator ran: deleteValue, setValue, setGuid or setValueObject.
	 */
	public enum ChangeType {value_deleted, value_changed, guid_set, value_object_deleted, value_object_changed};
	
	private ElementChangedObserver mDataSetObserver = new ElementChangedObserver() {
		@Override
		public void onElementChanged(Element element, ChangeType type) {
			; // empty dummy observer
		}
	};
	
	public interface ElementChangedObserver {
		public void onElementChanged(Element element, Element.ChangeType type);
	}
	
	private JSONObject mObject = null;
	
	public Element(JSONObject e) {
		mObject = e;
	}
	
	/**
	 * Replaces the no-op default; the mutators call the observer without a null check, so pass a
	 * non-null observer.
	 */
	public void setDataSetObserver(ElementChangedObserver observer) {
		mDataSetObserver = observer;
	}
	
	public JSONObject getObject() {
		return mObject;
	}
	
	public void setAttachmentElement(boolean isAttachmentElement) {
		try {
			mObject.put("attachment_element", isAttachmentElement);
		} catch (JSONException e) {
			Log.e(TAG, "problem setting field", e);
		}
	}
	
	public boolean isAttachmentElement() {
		return mObject.optBoolean("attachment_element");
	}
	
	/**
	 * Returns null when the name key is absent, unlike getValue and getLabel, which return an
	 * empty string.
	 */
	public String getName() {
		String name = null;
		try {
			if (mObject.has("name")) {
				name = mObject.getString("name");
			}
		} catch (JSONException e) {
		}
		return name;
	}
	
	public String getType() {
		String type = null;
		try {
			if (mObject.has("type")) {
				type = mObject.getString("type");
			}
		} catch (JSONException e) {
		}
		return type;
	}
	
	public String getValue() {
		return mObject.optString("value");
	}

	/**
	 * Notifies value_deleted even when no value key was present.
	 */
	public void deleteValue() {
		mObject.remove("value");
		mDataSetObserver.onElementChanged(this, ChangeType.value_deleted);
	}

	/**
	 * The observer is told only after put succeeds; on a JSONException the error is logged and
	 * nothing is notified.
	 */
	public void setValueObject(JSONObject valueObj) {
		try {
			mObject.put("value_object", valueObj);
			mDataSetObserver.onElementChanged(this, ChangeType.value_object_changed);
		} catch (JSONException e) {
			Log.e(TAG, "Problem setting the value object", e);
		}
	}
	
	public JSONObject getValueObject() {
		return mObject.optJSONObject("value_object");
	}

	/**
	 * Null is stored as an empty string and an absent value counts as empty, so notification fires
	 * only on a real change: with no value key, setValue(null) writes "" silently, while a later
	 * setValue("7") notifies value_changed.
	 */
	public void setValue(String value) {
		if (value == null) {
			value = "";
		}

		try {
			String oldValue = "";
			if (mObject.has("value")) {
				 oldValue = mObject.getString("value");
			}
			
			mObject.put("value", value);
			if (!oldValue.equals(value)) {
				mDataSetObserver.onElementChanged(this, ChangeType.value_changed);
			}
		} catch (JSONException e) {
			Log.e(TAG, "Problem setting the element value");
		}
	}
	
	public String getLabel() {
		return mObject.optString("label");
	}
	
	public String getPrompt() {
		String prompt = null;
		try {
			if (mObject.has("prompt")) {
				prompt = mObject.getString("prompt");
			}
		} catch (JSONException e) {
		}
		return prompt;
	}
	
	public String getGuid() {
		String guid = null;
		try {
			if (mObject.has("guid")) {
				guid = mObject.getString("guid");
			}
		} catch (JSONException e) {
			Log.e(TAG, "Problem getting the element GUID", e);
		}
		return guid;
	}
	
	/**
	 * Notifies guid_set on every successful put, even when the GUID is unchanged.
	 */
	public void setGuid(String guid) {
		try {
			mObject.put("guid", guid);
			mDataSetObserver.onElementChanged(this, ChangeType.guid_set);
		} catch (JSONException e) {
			Log.e(TAG, "Problem getting the element GUID", e);
		}
	}
	
	public void setIsClone(boolean isClone) {
		try {
			mObject.put("is_clone", isClone);
		} catch (JSONException e) {
			Log.e(TAG, "Problem setting the element IsClone property");
		}
	}
	
	public boolean isClone() {
		return mObject.optBoolean("is_clone", false);
	}
	
	public void setIsDataCloned(boolean isDataCloned) {
		try {
			mObject.put("is_data_cloned", isDataCloned);
		} catch (JSONException e) {
			Log.e(TAG, "Problem setting the element DataCloned property");
		}
	}

	public boolean isDataCloned() {
		return mObject.optBoolean("is_data_cloned", false);
	}
	
	@Override
	public String toString() {
		return (mObject != null) ? mObject.toString() : "";
	}
}
