/*
 * Wraps the JSON object that describes one casebook form entry. The constructors fill name,
 * display_name and template_path, and one of them also sets atm_path. The getters return null when
 * a key is missing. Attachment forms override the min and max form counts.
 */
package com.brivorix.jsonwrappers;

import org.json.JSONException;
import org.json.JSONObject;

public class CasebookItem {

	JSONObject mObject = null;

	public CasebookItem (){
		mObject = new JSONObject();
	}
	
	/**
	 * No atm_path is set here, so getFormPath returns null for items built from a FormsetItem.
	 */
	public CasebookItem(FormsetItem formItem) throws JSONException {
		mObject = new JSONObject();
		mObject.put("name", formItem.getFormId());
		mObject.put("display_name", formItem.getDisplayName());
		mObject.put("template_path", formItem.getTemplatePath());
	}
	
	public CasebookItem(String formName, String displayName, String templatePath, String atmPath) throws JSONException {
		mObject = new JSONObject();
		mObject.put("name", formName);
		mObject.put("display_name", displayName);
		mObject.put("template_path", templatePath);
		mObject.put("atm_path", atmPath);
	}
	
	/**
	 * The given object is wrapped, not copied, so setHidden writes into the caller's JSON as well.
	 */
	public CasebookItem(JSONObject json) {
		mObject = json;
		if(mObject == null)	throw new NullPointerException("json is null");
	}
	
	public JSONObject getJSON() {
		return mObject;
	}

	/**
	 * @return The template path of the casebook item, or null on error.
	 */
	public String getTemplatePath() {
		String templatePath = null;
		try {
			// The has check turns a missing key into null without an exception; the catch covers
			// values that cannot be read as a string.
			if (mObject.has("template_path"))
				templatePath = mObject.getString("template_path");
		} catch (JSONException e) {
			templatePath = null;
		}
		return templatePath;
	}

	/**
	 * @return The form path of the casebook item, or null on error.
	 */
	public String getFormPath() {
		String formPath = null;
		try {
			if (mObject.has("atm_path"))
				formPath = mObject.getString("atm_path");
		} catch (JSONException e) {
			formPath = null;
		}
		return formPath;
	}

	public String getFormName() {
		String formName = null;
		try {
			if (mObject.has("name"))
				formName = mObject.getString("name");
		} catch (JSONException e) {
			formName = null;
		}
		return formName;
	}
	
	/**
	 * @return The display name of the casebook item, or null on error.
	 */
	public String getDisplayName() {
		String name = null;
		try {
			if (mObject.has("display_name"))
				name = mObject.getString("display_name");
		} catch (JSONException e) {
			name = null;
		}
		return name;
	}

	/**
	 * @return True if this is an attachment form, False otherwise.
	 */
	public Boolean isAttachmentForm() {
		boolean isAttachmentForm = false;

		try {
			// A value that cannot be read as a boolean falls back to false.
			if (mObject.has("attachment_form"))
				isAttachmentForm = mObject.getBoolean("attachment_form");
			else
				isAttachmentForm = false;
		} catch (JSONException e) {
			isAttachmentForm = false;
		}

		return isAttachmentForm;
	}

	public int getMaxForms() {
		// An attachment form gets 99 whatever max_forms says; otherwise {"max_forms":3} gives 3,
		// and an absent key gives Integer.MAX_VALUE, meaning no limit.
		int max = Integer.MAX_VALUE;
		if (this.isAttachmentForm())
			max = 99;
		else {
			max = mObject.optInt("max_forms", Integer.MAX_VALUE);			
		}
		return max;
	}

	public int getMinForms() {
		// Attachment forms ignore min_forms and need none; others default to 0 when the key is
		// absent.
		int min = 0;
		if (isAttachmentForm()) {
			min = 0;
		} else {
			min = mObject.optInt("min_forms", 0);
		}
		return min;
	}
	
	public void setHidden(boolean hidden) {
		try {
			mObject.put("hidden", hidden);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isHidden() {
		// An entry without a "hidden" key counts as visible.
		return mObject.optBoolean("hidden", false);
	}
	
	@Override
	public String toString() {
		return mObject.toString();
	}
}
