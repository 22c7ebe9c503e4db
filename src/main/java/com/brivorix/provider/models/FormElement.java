/*
 * Holds one row of form element data read from a Cursor and translates element type names to
 * integer codes. addMapElement fills two static maps together, keeping name-to-code and
 * code-to-name in step, so typeToInt and intToType invert each other for every registered name.
 * The constructor converts the type column with typeToInt. getMultiChoiceValues splits the stored
 * choice string on semicolons.
 */
package com.brivorix.provider.models;

import android.database.Cursor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/***
 * Model class for the table: [form_elements]
 */
public class FormElement {

	public static final int UNDEFINED = 0;
	public final static int TYPE_TEXT = 1;
	public final static int TEXT_INPUT = 2;
	public final static int CHECKBOX = 3;
	public final static int SPINNER = 4;
	public final static int CALENDAR = 5;
	public final static int IMAGE = 6;
	public final static int PHOTO = 7;
	public final static int DATEPICKER = 8;
	public final static int GEOLOCATION = 9;
	public final static int MGRS = 10;
	public final static int XML = 11;
	public final static int ATTAC_MOBILE_DRAW_IMAGE = 12;
	public final static int EASEL_DIAGRAM = 13;

	// Table mapping for strings <> ints
	private final static HashMap<String, Integer> TYPE_TO_INT = new HashMap<String, Integer>();
	private final static HashMap<Integer, String> INT_TO_TYPE = new HashMap<Integer, String>();
	static {
		// Names must be lowercase, because typeToInt lowercases its input before the lookup.
		addMapElement("text", TYPE_TO_INT, INT_TO_TYPE, TYPE_TEXT);
		addMapElement("textinput", TYPE_TO_INT, INT_TO_TYPE, TEXT_INPUT);
		addMapElement("checkbox", TYPE_TO_INT, INT_TO_TYPE, CHECKBOX);
		addMapElement("spinner", TYPE_TO_INT, INT_TO_TYPE, SPINNER);
		addMapElement("calendar", TYPE_TO_INT, INT_TO_TYPE, CALENDAR);
		addMapElement("image", TYPE_TO_INT, INT_TO_TYPE, IMAGE);
		addMapElement("photo", TYPE_TO_INT, INT_TO_TYPE, PHOTO);
		addMapElement("datepicker", TYPE_TO_INT, INT_TO_TYPE, DATEPICKER);
		addMapElement("geolocation", TYPE_TO_INT, INT_TO_TYPE, GEOLOCATION);
		addMapElement("mgrs", TYPE_TO_INT, INT_TO_TYPE, MGRS);
		addMapElement("xml", TYPE_TO_INT, INT_TO_TYPE, XML);
		addMapElement("amd_image", TYPE_TO_INT, INT_TO_TYPE,
				ATTAC_MOBILE_DRAW_IMAGE);
		addMapElement("teton_diagram", TYPE_TO_INT, INT_TO_TYPE,
				EASEL_DIAGRAM);
	}

	private static void addMapElement(String type, HashMap<String, Integer> typeToCode,
			HashMap<Integer, String> codeToType, int code) {
		typeToCode.put(type, code);
		codeToType.put(code, type);
	}

	/** helper to convert from string type to enum type id */
	public static int typeToInt(String type) {
		// Example: Spinner becomes spinner and maps to SPINNER (4). XML_Report becomes xml_report,
		// misses the map and matches the xml_ prefix, giving XML (11). Null, empty or all-space
		// input stays UNDEFINED (0). trim is only used for the blank check, so " text" misses the
		// map and also yields UNDEFINED.
		int _type = UNDEFINED;
		if (type != null && type.trim().length() != 0) {
			type = type.toLowerCase();
			if (TYPE_TO_INT.containsKey(type)) {
				_type = TYPE_TO_INT.get(type);
			} else if (type.startsWith("xml_")) {
				_type = XML;
			}
		}
		return _type;
	}

	/** helper to convert from enum type id to string type */
	public static String intToType(int type) {
		// Returns null for codes with no registered name, including UNDEFINED.
		return INT_TO_TYPE.get(type);
	}

	private Integer mID = null;
	private String mName;
	private String mValue;
	private int mType;
	private String mLayoutTag;
	private String mMultichoice;

	public FormElement(Cursor cursor) throws Exception {
		// Reads by fixed column index, so the cursor must be positioned on a row whose indexes 0
		// to 6 hold id, a skipped column, name, value, type, multichoice and layout tag.
		mID = cursor.getInt(0);
		mName = cursor.getString(2);
		mValue = cursor.getString(3);
		mType = typeToInt(cursor.getString(4));
		mLayoutTag = cursor.getString(6);
		mMultichoice = cursor.getString(5);
	}

	public Integer getId() {
		return mID;
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}

	public int getType() {
		return mType;
	}

	public String getLayoutTag() {
		return mLayoutTag;
	}

	public List<String> getMultiChoiceValues() {
		// Requires a non-null multichoice column. String.split drops trailing empty entries, so
		// "a;b;;" gives [a, b], while "a;;b" keeps the empty middle entry. The list is fixed-size
		// because it is backed by the split array.
		return Arrays.asList(mMultichoice.split(";"));
	}
}
