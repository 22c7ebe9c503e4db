package com.brivorix.jsonwrappers;

import android.util.Log;

import com.brivorix.Utilities;
import com.brivorix.formengine.FieldSelector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Form {
	private static final String TAG = Form.class.getSimpleName();

	protected JSONObject mObject = null;
	protected String mDir = null;

	/**
	 * A null parse result becomes an IOException, so a constructed form always has data.
	 */
	public Form(InputStream dataSource, String formDirectory) throws IOException, JSONException {
		mObject = Utilities.getJsonFromInputStream(dataSource);
		if (mObject != null) {
			mDir = formDirectory;
		} else {
			throw new IOException("Unable to load the form from the input stream given");
		}
	}

	public Form(String formDirectory) throws IOException, JSONException {
		// The form data always lives in form.json inside the form directory. save() writes back to
		// the same path.
		String formPath = formDirectory + File.separator + "form.json";
		mObject = Utilities.getJsonFromFile(formPath);
		if (mObject != null) {
			mDir = formDirectory;
		} else {
			throw new IOException("Invalid form directory - '" + formDirectory + "'");
		}
	}
	
	/**
	 * Generates the qualified names of the named items on all pages of the form.
	 * 
	 * @param rootIndex If this is a repeater then the index to apply to the form name (otherwise -1)
	 * @throws JSONException
	 */
	public void generateQualifiedNames(int rootIndex) throws JSONException {
		// handle indexed root
		if (rootIndex > -1) {
			// The stored name is replaced with its indexed form before the pages are walked, so
			// every qualified name below carries the index.
			setName(FieldSelector.formatIndexedItemName(getName(), rootIndex));
		}
		
		JSONArray pages = getPages();
		for (int pageNumber = 0; pageNumber < pages.length(); pageNumber++) {
			// Each page's own name, if it has one, is added to the path inside the recursive call.
			generateQualifiedNames(pages.getJSONObject(pageNumber), getName());
		}
	}
	
	// recursive method for qualifying names in generateQualifiedNames
	public static void generateQualifiedNames(JSONObject parent, String itemName) throws JSONException {
		// check for name of parent
		String qName = parent.optString("name", null);
		// Null or blank names add no path component.
		if (qName != null && qName.trim().length() > 0) {
			itemName = FieldSelector.appendComponentToPath(qName, itemName);
		}
		
		// Throws if the parent has no "elements" array. Nested items are only recursed into when
		// they have one.
		JSONArray elements = parent.getJSONArray("elements");
		for (int itemCounter = 0; itemCounter < elements.length(); itemCounter++) {
			JSONObject element = elements.getJSONObject(itemCounter);
			// Items of other types are skipped along with all their children.
			String type = element.getString("type");
			
			// qualify names for children of interest
			if (type.equals(Item.TYPE_FIELD) || type.equals(Item.TYPE_REPEATER) || type.equals(Item.TYPE_CONTAINER)) {
				// qualify the item name if it has one
				String name = element.optString("name", null);
				if (name != null && name.trim().length() > 0) {
					// Unnamed items get no qualified name, but their children are still processed.
					element.put("qualified_name", FieldSelector.appendComponentToPath(name, itemName));
				}
				
				// recurse into repeater's prototypes if they have one
				if (type.equals(Item.TYPE_REPEATER) && element.has("prototype")) {
					// The repeater's own name is not part of the prototype path. Only "prototype"
					// and any name on the prototype object are appended.
					String prototype = FieldSelector.appendComponentToPath("prototype", itemName);
					generateQualifiedNames(element.getJSONObject("prototype"), prototype);
				}

				// recurse into any nested children if they have them
				if (element.has("elements")) {
					// The callee appends this element's name, so a named field or container adds
					// one level to its children's paths.
					generateQualifiedNames(element, itemName);
				}
			}
		}
	}
	
	public boolean save() {
		// With no data there is nothing to write, and this counts as success.
		if (mObject == null) {
			return true;
		}

		// save the data
		try {
			Utilities.writeToFile(mDir + File.separator + "form.json", mObject.toString());
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "Unable to save the form to " + mDir, e);
			return false;
		}
	}

	/**
	 * Get the display name
	 * 
	 * @return The display name, null if undefined
	 */
	public String getDisplayName() {
		String name = null;
		try {
			if (mObject.has("display_name")) {
				name = mObject.getString("display_name");
			}
		} catch (JSONException e) {
		}
		return name;
	}

	/**
	 * Get the form name
	 * 
	 * @return The form name, null if undefined
	 */
	public String getName() {
		String name = null;
		try {
			if (mObject.has("name")) {
				name = mObject.getString("name");
			}
		} catch (JSONException e) {
		}
		return name;
	}
	
	public void setName(String name) {
		try {
			mObject.put("name", name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get the form on form destroy event.
	 * 
	 * @return The onFormDestroy events string
	 */
	public String getOnFormDestroy() {
		return mObject.optString("on_form_destroy", null);
	}

	/**
	 * Get the form on form inflating event.
	 * 
	 * @return The on form inflating event string.
	 */
	public String getOnFormInflating() {
		return mObject.optString("on_form_inflating", null);
	}

	/**
	 * Get the form on form inflated event.
	 * 
	 * @return The on form inflated event string.
	 */
	public String getOnFormInflated() {
		return mObject.optString("on_form_inflated", null);
	}
	
	public void setIsEdited(boolean hasBeenEdited) {
		try {
			if (hasBeenEdited) {
				// Stored as the strings "true" and "false". org.json's getBoolean accepts these
				// strings when reading back.
				mObject.put("is_edited", "true");
			} else {
				mObject.put("is_edited", "false");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public boolean getIsEdited() {
		boolean isEdited;
		try {
			// A missing or unconvertible value reads as false.
			isEdited = mObject.getBoolean("is_edited");
		} catch (JSONException e) {
			isEdited = false;
		}
		return isEdited;
	}

	/**
	 * Get an object from the top level definition of the form.json
	 * 
	 * @param objKey The top level key
	 * @return The object if it exists
	 */
	public String getTopLevelElement(String objKey) {
		String value = null;
		try {
			if (mObject.has(objKey)) {
				value = mObject.getString(objKey);
			}
		} catch (JSONException e) {
		}
		return value;
	}
	
	/**
	 * Determine if data has been entered into the form or not.
	 * 
	 * @return True if there is data, false otherwise
	 */
	public boolean hasData() {
		// The wrapper lets the anonymous listener set the result. The result only ever changes
		// from false to true.
		final Utilities.ObjectWrapper hasData = new Utilities.ObjectWrapper();
		hasData.setObject(false); // start with default value
		try {
			Utilities.searchJsonTree(getJsonObject(), "type", "field", null, new Utilities.JsonObjectListener() {
				@Override
				public boolean onObjectFound(JSONObject field) throws JSONException {
					if (checkField(field)) {
						hasData.setObject(true);
						// Once one field has data the result cannot change, so there is no need to
						// continue.
						return false;
					} else {
						return true;
					}
				}
			});
		} catch (JSONException e) {
			Log.e(TAG, "Error reading form data", e);
		}

		return ((Boolean)hasData.getObject()).booleanValue();
	}
	
	private boolean checkField(JSONObject field) {
		boolean haveValue = false;
		String value = field.optString("value");
		JSONObject valueObject = field.optJSONObject("value_object");
		// A whitespace-only value or an empty value_object both count as no data.
		if (value.trim().length() > 0) {
			haveValue = true;
		} else if (valueObject != null && valueObject.length() > 0) {
			haveValue = true;
		}
		
		return haveValue;
	}

	/**
	 * Get the sections for the form.
	 * 
	 * @return An array of section definitions, this is the same as the pages array
	 */
	public JSONArray getSections() {
		return getPages();
	}

	/**
	 * Get the pages for the form
	 * 
	 * @return An array of page definitions
	 */
	public JSONArray getPages() {
		// Never returns null. The fresh array returned when "pages" is missing is detached, so
		// adding to it changes nothing.
		return (mObject != null && mObject.optJSONArray("pages") != null) ? mObject.optJSONArray("pages") : new JSONArray();
	}
	
	public void addPage(JSONObject page) throws JSONException {
		// Unlike getPages, this throws if "pages" is missing. The result of save is ignored.
		mObject.getJSONArray("pages").put(page);
		save();
	}

	/**
	 * Get the underlying form data.
	 * 
	 * @return The form data as a JSON Object
	 */
	public JSONObject getJsonObject() {
		return mObject;
	}
	
	public String getIdentifier() {
		String formId = "unknown";
		if (mDir != null) {
			File dir = new File(mDir);
			// Parent directory name plus form directory name, so "/x/set1/form2" gives
			// "set1/form2". mDir must have a parent path component.
			formId = dir.getParentFile().getName() + File.separator + dir.getName();
		}
		
		return formId;
	}
	
	/**
	 * Overridden methods
	 */
	@Override
	public String toString() {
		return this.hashCode() + ":" + mObject;
	}
}
