/*
 * Maps a field's input_type string to Android keyboard InputType flags.
 */
package com.brivorix.jsonwrappers;

import android.text.InputType;

import org.json.JSONObject;

public class Input extends Field {
	final static String INPUT_TYPE_TEXT = "text";
	final static String INPUT_TYPE_NUMBER = "number";
	final static String INPUT_TYPE_PHONE = "phone";
	final static String INPUT_TYPE_EMAIL = "email";
	
	public Input(JSONObject itemDefinition) {
		super(itemDefinition);
	}
	
	/**
	 * A missing or unrecognised input_type falls back to text with sentence capitalisation.
	 * "number" yields TYPE_CLASS_NUMBER with the decimal and signed flags. "email" yields text
	 * with the email address variation.
	 */
	public int getInputType() {
		String iType = getJson().optString("input_type", INPUT_TYPE_TEXT);
		
		if (iType.equals(INPUT_TYPE_TEXT)) {
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
		} else if (iType.equals(INPUT_TYPE_NUMBER)) {
			return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
		} else if (iType.equals(INPUT_TYPE_PHONE)) {
			return InputType.TYPE_CLASS_PHONE;
		} else if (iType.equals(INPUT_TYPE_EMAIL)) {
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		} else {
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
		}
	}
}
