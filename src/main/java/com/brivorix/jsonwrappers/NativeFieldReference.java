/*
 * Reads the "ref" and "context" properties of a Rhino script object and returns them as Java
 * strings, giving the same IFieldReference view that FieldReference gives over JSON.
 */
package com.brivorix.jsonwrappers;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * A field reference passed from a script as a JavaScript object, e.g. {ref: "name", context: ...}.
 * FieldReference does the same over JSON.
 */
public class NativeFieldReference implements IFieldReference {
	private NativeObject obj = null;

	public NativeFieldReference(NativeObject fieldRef) {
		obj = fieldRef;
	}

	@Override
	public String getRef() {
		return getString("ref");
	}

	@Override
	public String getContext() {
		return getString("context");
	}

	/**
	 * Null when the property is absent, null or undefined; other values are converted as
	 * JavaScript's String() would.
	 */
	private String getString(String name) {
		// getProperty returns Scriptable.NOT_FOUND rather than null when the name is missing; a
		// number such as 3 comes back as "3".
		Object value = ScriptableObject.getProperty(obj, name);
		if (value == null || value == Scriptable.NOT_FOUND || value instanceof Undefined)
			return null;
		return Context.toString(value);
	}
}
