/*
 * Holds process-wide state for the app and hands it out through static accessors. In onCreate it
 * stores the instance, builds an asset-backed template manager, opens the default shared
 * preferences, initializes the form engine from those preferences and loads the formset list.
 * getInstance and getTemplateManager therefore return null until onCreate has run. The remaining
 * methods keep the casebook save and temp paths, keyed by string resources, and a one-time legacy
 * upgrade flag in the preferences.
 */
package com.brivorix;

import android.accounts.Account;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brivorix.formengine.FormEngine;
import com.brivorix.templatemanager.AssetTemplateManager;
import com.brivorix.templatemanager.ITemplateManager;

import java.util.List;

import org.json.JSONObject;

/**
 * Application class. A singleton that allows access to the application
 * context
 * 
 */
public class BrivorixApplication extends Application {
	private static BrivorixApplication instance;
	private SharedPreferences mPrefs = null;

	private List<JSONObject> formsets;
	private static Account mAccount;
	private static ITemplateManager mTemplateManager;

	@Override
	public void onCreate() {
 		mTemplateManager = new AssetTemplateManager(this.getApplicationContext());
		instance = this;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		FormEngine.getInstance().initFromPreferences(this);
        try {
			// If loading the list throws, the exception is only printed and formsets stays null,
			// so getFormsets callers must handle null.
			formsets = Utilities.getFormsetList(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}

        super.onCreate();
    }

	public static ITemplateManager getTemplateManager() {
		return mTemplateManager;
	}

    public boolean setLegacyUpgradeFlag() {
		// commit writes synchronously and returns whether the write succeeded.
		return mPrefs.edit().putBoolean("legacy_upgrade_flag", true).commit();
	}

	public boolean getLegacyUpgradeFlag() {
		return mPrefs.getBoolean("legacy_upgrade_flag", false);
	}

	public boolean setCasebookPath(String path) {
		return mPrefs.edit().putString(getString(R.string.casebook_saves), path).commit();
	}

	public String getCasebookPath() {
		// A null result means no path has been stored yet.
		return mPrefs.getString(getString(R.string.casebook_saves), null);
	}

	public boolean setCasebookTempPath(String path) {
		return mPrefs.edit().putString(getString(R.string.casebook_temp), path).commit();
	}

	public String getCasebookTempPath() {
		return mPrefs.getString(getString(R.string.casebook_temp), null);
	}

	public static BrivorixApplication getInstance(){
		return instance;
	}

	public List<JSONObject> getFormsets(){
		return this.formsets;
	}
}
