package com.brivorix.preferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends JSONObject so toString gives the JSON string that ExplorerPreference persists. Absent
 * string keys read as "".
 */
public class ExplorerPreferenceHolder extends JSONObject {

	/**
	 * Stored by ordinal, so reordering or inserting values changes the meaning of saved settings.
	 */
	public enum Option { 
		delete,
		prompt,
		keep
	};

	private interface Attr {
		String UPLOAD_SERVER = "upload_server";
		String UPLOAD_PATH = "upload_path";
		String SERVICES_SERVER = "services_server";
		String USER_ID = "user_id";
		String PASSWORD = "password";
		String USE_SSL = "use_ssl";
		String OPTION = "option";
	}

	private static final String TAG = ExplorerPreferenceHolder.class.getSimpleName();

	public ExplorerPreferenceHolder() {
	}

	public ExplorerPreferenceHolder(String json) throws JSONException {
		super(json);
	}

	public String getUploadServer() {

		return this.optString(Attr.UPLOAD_SERVER);
	}

	public void setUploadServer(String server) {

		try {
			this.put(Attr.UPLOAD_SERVER, server);
		} catch (JSONException e) {
			// shouldn't occur, but we can't leave this hanging
			e.printStackTrace();
		}

	}

	public String getUploadPath() {

		return this.optString(Attr.UPLOAD_PATH);
	}

	public void setUploadPath(String path) {

		try {
			this.put(Attr.UPLOAD_PATH, path);
		} catch (JSONException e) {
			// shouldn't occur, but we can't leave this hanging
			e.printStackTrace();
		}
	}

	public String getServicesServer() {

		return this.optString(Attr.SERVICES_SERVER);
	}

	public void setServicesServer(String server) {

		try {
			this.put(Attr.SERVICES_SERVER, server);
		} catch (JSONException e) {
			// shouldn't occur, but we can't leave this hanging
			e.printStackTrace();
		}

	}

	public String getUserId() {

		return this.optString(Attr.USER_ID);
	}

	public void setUserId(String userId) {

		try {
			this.put(Attr.USER_ID, userId);
		} catch (JSONException e) {
			// shouldn't occur, but we can't leave this hanging
			e.printStackTrace();
		}
	}

	public String getPassword() {

		return this.optString(Attr.PASSWORD);
	}

	public void setPassword(String password) {

		try {
			this.put(Attr.PASSWORD, password);
		} catch (JSONException e) {
			// shouldn't occur, but we can't leave this hanging
			e.printStackTrace();
		}
	}

	public boolean getUseSSL() {

		// An absent use_ssl key reads as true.
		return this.optBoolean(Attr.USE_SSL, true);
	}

	public void setUseSSL(boolean useSSL) {

		try {
			this.put(Attr.USE_SSL, useSSL);
		} catch (JSONException e) {
			// shouldn't occur, but we can't leave this hanging
			e.printStackTrace();
		}
	}

	public Option getOption() {

		int value = this.optInt(Attr.OPTION, 0);
		// The stored int must be 0..2, and any other value throws ArrayIndexOutOfBoundsException.
		// An absent key gives delete.
		return Option.values()[value];
	}
	
	public void setOption(Option option) {
		
		try {
			this.putOpt(Attr.OPTION, option.ordinal());
		} catch (JSONException e) {
			// shouldn't occur, but we can't leave this hanging
			e.printStackTrace();
		}
	}

	/**
	 * No range check here; see getOption.
	 */
	public void setOption(int option) {
		
		try {
			this.putOpt(Attr.OPTION, option);
		} catch (JSONException e) {
			// shouldn't occur, but we can't leave this hanging
			e.printStackTrace();
		}
	}
}
