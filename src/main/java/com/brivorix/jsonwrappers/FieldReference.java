/*
 * Wraps a JSON field reference, built from an object or parsed from a string, exposing its ref and
 * context, each null when absent.
 */
package com.brivorix.jsonwrappers;

import org.json.JSONException;
import org.json.JSONObject;

public class FieldReference implements IFieldReference {
	private JSONObject obj = null;
	
	public FieldReference(JSONObject fieldDef) {
		obj = fieldDef;
	}
	
	public FieldReference(String fieldInfo) throws JSONException {
		this(new JSONObject(fieldInfo));
	}
	
	@Override
	public String getRef() {
		return obj.optString("ref", null);
	}
	
	@Override
	public String getContext() {
		return obj.optString("context", null);
	}
}
