/*
 * Reads and writes an evidence description by finding the JSON object whose "guid" matches,
 * checking the form root before its nested tree. Both public methods go through findByGuid, so
 * they always agree on which object holds the description.
 */
package com.brivorix.jsonwrappers;

import com.brivorix.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for evidence data kept inside form JSON. An evidence description is stored as
 * "description" on the object in the form that carries the evidence's "guid" (for an attachment
 * form, the form itself).
 */
public class JSONUtils {

	/**
	 * @return the description, "" when none is set, or null when nothing in the form has that guid
	 */
	public static String getEvidenceDescription(String guid, JSONObject form) throws JSONException {
		JSONObject holder = findByGuid(guid, form);
		return holder == null ? null : holder.optString("description");
	}

	/**
	 * Does nothing when nothing in the form has that guid.
	 */
	public static void setEvidenceDescription(String guid, String desc, JSONObject form) throws JSONException {
		JSONObject holder = findByGuid(guid, form);
		if (holder != null)
			holder.put("description", desc);
	}

	/**
	 * The form object itself is checked first, then its tree in order.
	 */
	private static JSONObject findByGuid(String guid, JSONObject form) throws JSONException {
		// guid must not be null, since equals is called on it; the root check covers attachment
		// forms, which carry the guid themselves.
		if (guid.equals(form.optString("guid")))
			return form;

		// A one-element array lets the anonymous listener hand its match back to this method.
		final JSONObject[] found = new JSONObject[1];
		Utilities.searchJsonTree(form, "guid", guid, null, new Utilities.JsonObjectListener() {
			@Override
			public boolean onObjectFound(JSONObject json) throws JSONException {
				found[0] = json;
				return false;
			}
		});
		return found[0];
	}
}
