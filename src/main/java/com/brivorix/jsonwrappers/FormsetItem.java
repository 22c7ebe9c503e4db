package com.brivorix.jsonwrappers;

import org.json.JSONException;
import org.json.JSONObject;

public class FormsetItem {
	private JSONObject mObject = null;

	/**
	 * Null is rejected here so the getters can use mObject without checks.
	 */
	public FormsetItem(JSONObject obj) {
		if (obj == null) {
			throw new NullPointerException("JSON Object cannot be null");
		}
		mObject = obj;
	}

	public String getDisplayName() {
		String displayName = null;
		try {
			if (mObject.has("display_name")) {
				displayName = mObject.getString("display_name");
			}
		} catch (JSONException e) {
		}
		return displayName;
	}

	public Integer getIntId() {
		Integer intId = null;
		try {
			if (mObject.has("_id")) {
				// Null when absent or not convertible to int.
				intId = mObject.getInt("_id");
			}
		} catch (JSONException e) {
		}
		return intId;
	}

	public String getFormId() {
		String formId = null;
		try {
			if (mObject.has("name")) {
				formId = mObject.getString("name");
			}
		} catch (JSONException e) {
		}
		return formId;
	}

	/**
	 * Null when unset, so callers can tell unset from false.
	 */
	public Boolean isMoveable() {
		Boolean isMoveable = null;
		try {
			if (mObject.has("is_moveable")) {
				isMoveable = mObject.getBoolean("is_moveable");
			}
		} catch (JSONException e) {
		}
		return isMoveable;
	}

	/**
	 * Get a boolean indicating if this form is an attachment form.
	 * 
	 * @return Boolean indicating whether this is an attachment form or not
	 */
	public Boolean isAttachmentForm() {
		// Returns false, never null, when the key is absent or not a boolean.
		try {
			if (mObject.has("attachment_form")) {
				return mObject.getBoolean("attachment_form");
			}
		} catch (JSONException e) {
		}
		return false;
	}
	
	/**
	 * Determines if this form should be loaded by default or not.
	 * 
	 * @return True if this form is marked as a default form, false otherwise
	 */
	public boolean loadByDefault() {
		// False when the key is absent.
		return mObject.optBoolean("default");
	}

	/**
	 * Get the minimum number of times this form must be added to an instance
	 * of the associated formset. Always 0 for attachment forms.
	 * 
	 * @return Integer the minimum number of times this form must be added to
	 *         an instance of the set.
	 */
	public int getMin() {
		if (isAttachmentForm()) {
			return 0;
		} else {
			// 0 when "min_forms" is absent or not numeric.
			return mObject.optInt("min_forms");
		}
	}

	/**
	 * Get the maximum number of times this form can be added to an instance
	 * of the associated formset. Attachment forms are limited to 99, otherwise
	 * MAX_VALUE will be returned if no limit is set.
	 * 
	 * @return Integer the maximum number of times this form can be added to any
	 *         given instance of the associated set.
	 */
	public int getMax() {

		// A "max_forms" value that is not an integer also falls through to Integer.MAX_VALUE.
		try {
			// set a reasonable max number, though users may want more
			if (isAttachmentForm()) {
				// Attachment forms are capped at 99 regardless of "max_forms".
				return 99;
			} else {
				// intend max to be unlimited
				return mObject.has("max_forms") ? mObject.getInt("max_forms") : Integer.MAX_VALUE;
			}
		} catch (JSONException e) {
		}
		// intend max to be unlimited
		return Integer.MAX_VALUE;
	}

	/**
	 * Determine whether a form of this type is required. We determine
	 * this by checking the minimum number that must be added.
	 * 
	 * @return True when the min > 0. Always false for attachment forms.
	 */
	public Boolean isRequired() {
		// Attachment forms are never required because their minimum is always 0.
		return this.getMin() > 0;
	}

	/**
	 * Get the template path used to create new files for this form.
	 * 
	 * @return String the path of the template used to create a file for this
	 *         form.
	 */
	public String getTemplatePath() {
		String path = null;
		try {
			if (mObject.has("template_path")) {
				path = mObject.getString("template_path");
			}
		} catch (JSONException e) {
		}
		return path;
	}

	@Override
	public String toString() {
		return mObject.toString();
	}
}
