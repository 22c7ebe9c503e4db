/*
 * Wraps a field item's JSON definition, reading and writing name, type, label, value, enabled and
 * visible state and event scripts in place. The value, enabled and visible setters write the JSON
 * first and then push the new state to a UI Observer. The observer is held weakly so the field
 * does not keep the view alive.
 */
package com.brivorix.jsonwrappers;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class Field extends Item {
	/**
	 * Weak so a discarded view can be collected; the caller must keep its own strong reference or
	 * callbacks stop silently.
	 */
	private WeakReference<Observer> observer;
	
	/**
	 * Interface that provides callbacks to notify UI elements of changes
	 *
	 */
	public interface Observer {
		public void onValueChanged(String value);
		public void onEnabledChanged(boolean isEnabled);
		public void onVisibleChanged(boolean isVisible);
		public void onInvalidated();
	}

	public Field(JSONObject itemDefinition) {
		super(itemDefinition);
		observer = null;
	}
	
	public Observer getObserver() {
		return (observer != null) ? observer.get() : null;
	}
	
	public void setObserver(Observer obs) {
		observer = new WeakReference<Field.Observer>(obs);
	}
	
	/**
	 * Field interface
	 */
	public boolean isNamed() {
		return getJson().has("name");
	}
	
	public String getName() {
		return getJson().optString("name");
	}
	
	public void setName(String name) {
		try {
			getJson().put("name", name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads field_type, not the type key whose value classifies the item as a field.
	 */
	public String getType() {
		return getJson().optString("field_type");
	}
	
	public String getLabel() {
		return getJson().optString("label");
	}
	
	public String getValue() {
		return getJson().optString("value");
	}
	
	/**
	 * Notifies on every call, even if the value is unchanged; a JSONException from put propagates
	 * before any callback.
	 */
	public void setValue(String value) throws JSONException {
		getJson().put("value", value);
		if (observer != null && observer.get() != null) {
			observer.get().onValueChanged(value);
		}
	}
	
	/**
	 * An absent key means enabled; getVisible likewise defaults to true.
	 */
	public boolean getEnabled() {
		return getJson().optBoolean("enabled", true);
	}
	
	public void setEnabled(boolean enabled) throws JSONException {
		getJson().put("enabled", enabled);
		if (observer != null && observer.get() != null) {
			observer.get().onEnabledChanged(enabled);
		}
	}
	
	public boolean getVisible() {
		return getJson().optBoolean("visible", true);
	}
	
	public void setVisible(boolean visible) throws JSONException {
		getJson().put("visible", visible);
		if (observer != null && observer.get() != null) {
			observer.get().onVisibleChanged(visible);
		}
	}
	
	public void invalidate() {
		if (observer != null && observer.get() != null) {
			observer.get().onInvalidated();
		}
	}
	
	public boolean hasEvents() {
		JSONObject json = getJson();
		return (json.has("on_blur") || json.has("on_change"));
	}
	
	/**
	 * Returns null, not an empty string, when no on_blur script is set.
	 */
	public String getOnBlur() {
		return getJson().optString("on_blur", null);
	}
	
	public String getOnChange() {
		return getJson().optString("on_change", null);
	}
	
	/**
	 * Item methods
	 */
	@Override
	public String getItemType() {
		return TYPE_FIELD;
	}
}
