/*
 * Abstract base holding an item's JSON object, with shared access to its qualified name and layout
 * weight; subclasses report their item type.
 */
package com.brivorix.jsonwrappers;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Item {
	public static final String TYPE_FIELD = "field";
	public static final String TYPE_REPEATER = "repeater";
	public static final String TYPE_CONTAINER = "container";
	
	private JSONObject mObject = null;

	public Item(JSONObject item) {
		mObject = item;
	}
	
	public abstract String getItemType();
	
	public JSONObject getJson() {
		return mObject;
	}
	
	public String getQualifiedName() {
		return getJson().optString("qualified_name");
	}
	
	public void setQualifiedName(String qualifiedName) {
		try {
			getJson().put("qualified_name", qualifiedName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Defaults to 1 when absent; a value that cannot be read as an int throws JSONException.
	 */
	public int getLayoutWeight() throws JSONException {
		if (mObject.has("layout_weight")) {
			return mObject.getInt("layout_weight");
		}
		
		return 1;
	}
}
