/*
 * Declares a photo form field whose listener installation, getValue and setValue each throw a
 * plain Exception instead of doing anything.
 */
package com.brivorix.formengine.fields;

import android.content.Context;
import android.util.AttributeSet;

import com.brivorix.formengine.ScriptHandler;

public class PhotoField extends FormField {

	public PhotoField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhotoField(Context context) {
		super(context);
	}

	/**
	 * Because of these throws, attaching a blur or change script, reading or writing a photo field
	 * fails, and the caller has to catch it.
	 */
	@Override
	public void installOnBlurListener(ScriptHandler handler) throws Exception {
		throw new Exception("Not yet implemented.");
	}

	@Override
	public void installOnChangeListener(ScriptHandler handler) throws Exception {
		throw new Exception("Not yet implemented.");
	}

	@Override
	public String getValue() throws Exception {
		throw new Exception("Not yet implemented.");
	}

	@Override
	public void setValue(String value) throws Exception {
		throw new Exception("Not yet implemented.");
	}

}
