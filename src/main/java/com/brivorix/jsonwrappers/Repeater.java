/*
 * Wraps a repeater definition whose "elements" array holds the current repetitions, with new ones
 * built from fresh prototype copies. getElements makes sure the array exists inside the item JSON,
 * so insertElement and removeElement always edit the stored data rather than a detached array.
 */
package com.brivorix.jsonwrappers;

import android.view.Gravity;

import com.brivorix.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A repeater item: "elements" holds one item per repetition, each made from a copy of
 * "prototype". "min_items" and "max_items" bound the count (max -1 means no limit).
 */
public class Repeater extends Item {

	public Repeater(JSONObject json) {
		super(json);
	}

	@Override
	public String getItemType() {
		return TYPE_REPEATER;
	}

	/**
	 * @return the repeated items; an empty array is stored first if the repeater has none
	 */
	public JSONArray getElements() {
		JSONArray elements = getJson().optJSONArray("elements");
		if (elements == null) {
			elements = new JSONArray();
			try {
				// Stored before returning, so items later added to this array become part of the
				// item JSON.
				getJson().put("elements", elements);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return elements;
	}

	public int getMinItems() {
		return getJson().optInt("min_items", 0);
	}

	public int getMaxItems() {
		return getJson().optInt("max_items", -1);
	}

	/**
	 * @return a new deep copy of the prototype on every call, so items never share objects
	 */
	public JSONObject getPrototype() throws JSONException {
		return Utilities.cloneJson(getJson().getJSONObject("prototype"));
	}

	public boolean getShowHeader() {
		return getJson().optBoolean("show_header", false);
	}

	public String getDisplayName() {
		return getJson().optString("display_name");
	}

	/**
	 * @return the layout gravity of an item's options button from "button_position" (top, bottom,
	 *         center, left or right); top when absent or unknown
	 */
	public int getButtonGravity() {
		String position = getJson().optString("button_position");
		// Matching is exact and case-sensitive: "Bottom" falls through to Gravity.TOP.
		if (position.equals("bottom")) {
			return Gravity.BOTTOM;
		} else if (position.equals("center")) {
			return Gravity.CENTER;
		} else if (position.equals("left")) {
			return Gravity.LEFT;
		} else if (position.equals("right")) {
			return Gravity.RIGHT;
		}
		return Gravity.TOP;
	}

	/**
	 * Inserts item at index, moving the items from index on down by one.
	 */
	public void insertElement(JSONObject item, int index) throws JSONException {
		JSONArray elements = getElements();
		// Shifts from the end backwards so nothing is overwritten before it is moved: inserting x
		// at 1 into [a,b,c] gives [a,b,c,c], then [a,b,b,c], then [a,x,b,c]. An index equal to the
		// length appends.
		for (int i = elements.length(); i > index; i--) {
			elements.put(i, elements.get(i - 1));
		}
		elements.put(index, item);
	}

	public void removeElement(int index) {
		getElements().remove(index);
	}
}
