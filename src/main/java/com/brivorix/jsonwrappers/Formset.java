/*
 * Wraps a formset definition JSON object and exposes its metadata and its items array, building
 * FormsetItem wrappers by position or by name. getItems supplies an empty array when none is
 * defined, so the item methods can loop without null checks. Java serialization is customised to
 * write the JSON as a single string and parse it back.
 */
package com.brivorix.jsonwrappers;

import android.util.Log;

import com.brivorix.R;
import com.brivorix.BrivorixApplication;
import com.brivorix.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Formset implements Serializable {
	private static final String TAG = Formset.class.getSimpleName();	
	private static final long serialVersionUID = -2945617914799966205L;
	private JSONObject mObject = null;

	public Formset() {
		mObject = new JSONObject();
	}

	public Formset(InputStream dataSource) throws IOException, JSONException {
		mObject = Utilities.getJsonFromInputStream(dataSource);
	}

	public Formset(String formsetPath) throws IOException, JSONException {
		mObject = Utilities.getJsonFromFile(formsetPath);
	}

	public Formset(JSONObject jsonObj) {
		mObject = jsonObj;
	}

	public void setName(String displayName) {
		try {
			mObject.put("display_name", displayName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Falls back to the localized unnamed string, so the application instance must exist.
	 */
	public String getGroupName() {
		return mObject.optString("group_name", BrivorixApplication.getInstance().getString(R.string.unnamed));
	}

	public String getName() {
		return mObject.optString("display_name");
	}

	public int getMaxPhotoResolution() {
		return mObject.optInt("max_photo_resolution");
	}

	public String getPicklistPath() {
		String path = null;
		try {
			if (mObject.has("picklist_path")) {
				path = mObject.getString("picklist_path");
			}
		} catch (JSONException e) {
		}
		return path;
	}

	public String getFormsetName() {
		String name = null;
		try {
			if (mObject.has("formset_name")) {
				name = mObject.getString("formset_name");
			}
		} catch (JSONException e) {
		}
		return name;
	}

	public String getFormsetVersion() {
		String version = null;
		try {
			if (mObject.has("formset_version")) {
				version = mObject.getString("formset_version");
			}
		} catch (JSONException e) {
		}
		return version;
	}

	/**
	 * Returns null and prints the stack trace when script_files is missing or not an array.
	 */
	public JSONArray getScriptFiles() {
		try {
			return mObject.getJSONArray("script_files");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public JSONObject getAttachmentForms() {
		return mObject.optJSONObject("attachments");
	}


	public JSONArray getItems() {
		JSONArray items = mObject.optJSONArray("items");
		if (items == null) {
			items = new JSONArray();
		}
		return items;
	}

	/**
	 * Returns a new array of the object entries not flagged as attachment forms; for items
	 * [{name:a}, {name:b, attachment_form:true}, 5] it returns [{name:a}].
	 */
	public JSONArray getFormItems() {
		JSONArray formItems = new JSONArray();
		JSONArray items = getItems();
		for (int formCounter = 0; formCounter < items.length(); formCounter++) {
			JSONObject formItem = items.optJSONObject(formCounter);
			if (formItem != null) {
				if (!(formItem.has("attachment_form") && formItem.optBoolean("attachment_form"))) {
					formItems.put(formItem);
				}
			}
		}

		return formItems;
	}

	public int formsetCount() {
		JSONArray items = this.getItems();
		return (items != null) ? items.length() : 0;
	}

	/**
	 * Linear search on name, so the first match wins among duplicates; an entry without a name
	 * throws inside the loop and ends the search with null.
	 */
	public FormsetItem getFormsetItem(String formName) {
		JSONArray items = this.getItems();
		try {
			for (int formCounter = 0; formCounter < items.length(); formCounter++) {
				JSONObject item = items.getJSONObject(formCounter);
				if (item.getString("name").equals(formName)) {
					return this.getFormsetItem(formCounter);
				}
			}
		} catch (JSONException je) {
			return null;
		}

		return null;
	}

	/**
	 * An index out of range or a non-object entry makes getJSONObject throw, and that is returned
	 * as null.
	 */
	public FormsetItem getFormsetItem(int index) {
		try {
			JSONArray items = this.getItems();
			if (items != null) {
				return new FormsetItem(items.getJSONObject(index));
			}
		} catch (JSONException je) {
			return null;
		}

		return null;
	}

	@Override
	public String toString() {
		return mObject.toString();
	}

	/**
	 * Bypasses default serialization; writeUTF caps the encoded string at 65535 bytes and throws
	 * UTFDataFormatException above that.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		// the JSON object is serialized as its string form
		oos.writeUTF(mObject.toString());
	}

	/**
	 * Must read in the order writeObject wrote; if the text fails to parse, only a warning is
	 * logged and mObject stays null.
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		try {
			mObject = new JSONObject(ois.readUTF());
		} catch (JSONException e) {
			Log.w(TAG, e);
		}
	}
}
