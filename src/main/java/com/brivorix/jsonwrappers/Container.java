package com.brivorix.jsonwrappers;

import android.widget.LinearLayout;

import org.json.JSONObject;

public class Container extends Item {

	private static final String ORIENTATION_HORIZONTAL = "horizontal";
	private static final String ORIENTATION_VERTICAL = "vertical";
	
	public Container(JSONObject json) {
		super(json);
	}

	@Override
	public String getItemType() {
		return "container";
	}
	
	/**
	 * @return the name of the container
	 */
	public String getName() {
		return getJson().optString("name");
	}
	
	/**
	 * @return the orientation of the container's layout. This will be one of LinearLayout.HORIZONTAL, or LinearLayout.VERTICAL.
	 */
	public int getOrientation() {
		// Only the exact text "vertical" gives VERTICAL. A missing key, "Vertical" or any other
		// value gives HORIZONTAL.
		int orientation = LinearLayout.HORIZONTAL;
		if(getJson().has("orientation")) {
			if(getJson().optString("orientation").equals(ORIENTATION_VERTICAL)) {
				orientation = LinearLayout.VERTICAL;
			}
		}
		return orientation;
	}

}
