/*
 * Collects recognised global values from a form's JSON into one object keyed by global name,
 * recording whether any value was found.
 */
package com.brivorix.jsonwrappers;

import android.util.Log;

import com.brivorix.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class Globals {
	private static final String TAG = Globals.class.getSimpleName();
	
	private JSONObject json = new JSONObject();
	private boolean haveGlobalData = false;
	
	public Globals() {
	}

	protected Globals(JSONObject data) {
		this();
		json = data;
	}
	
	public boolean haveData() {
		return haveGlobalData;
	}
	
	/**
	 * Keys are lowercased and trimmed, so " Location " matches Keys.location. Names outside Keys
	 * are skipped. The first object seen for a key wins, and later ones are ignored.
	 */
	public void parseGlobals(Form form) throws JSONException {
		Utilities.searchJsonTree(form.getJsonObject(), "global", null, null, new Utilities.JsonObjectListener() {
			@Override
			public boolean onObjectFound(JSONObject object) {
				String key = object.optString("global").toLowerCase().trim();
				try {
					Global.Keys.valueOf(key);
				} catch (IllegalArgumentException e) {
					// not a global we care about
					return true;
				}

				if (!json.has(key)) {
					try {
						JSONObject g = new JSONObject();
						if (object.has("value")) {
							g.put("value", object.optString("value"));
							// Set only when a value or value_object is copied; an object with
							// neither still stores an empty entry.
							haveGlobalData = true;
						}
						
						if (object.has("value_object")) {
							g.put("value_object", object.opt("value_object"));
							haveGlobalData = true;
						}

						json.put(key, g);
					} catch (JSONException e) {
						Log.w(TAG, "Error setting global", e);
					}
				}

				return true;
			}
		});
	}
	
	@Override
	public String toString() {
		return json.toString();
	}
}
