/*
 * Loads the list of form sets off the main thread through Utilities.getFormsetList. A failure is
 * logged and kept for hasError and getException instead of being thrown, and the result is then
 * null.
 */
package com.brivorix.utils;

import android.content.Context;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.brivorix.Utilities;

import java.util.List;

import org.json.JSONObject;

public class FormsetsLoader extends AsyncTaskLoader<List<JSONObject>> {

	private static final String TAG = FormsetsLoader.class.getSimpleName();
	private List<JSONObject> formsets = null;
	private boolean mHaveError = false;
	private Exception exception = null;

	public FormsetsLoader(Context context) {
		super(context);
	}

	/**
	 * Valid after loadInBackground returns; callers check it to tell a failure apart from a
	 * successful list.
	 */
	public boolean hasError(){
		return mHaveError;
	}
	
	public Exception getException(){
		return exception;
	}

	@Override
	public List<JSONObject> loadInBackground() {
		List<JSONObject> formsets = null;
		// A reload starts without the error of an earlier load.
		mHaveError = false;
		exception = null;
		try {

			formsets = Utilities.getFormsetList(getContext());

		} catch (Exception e) {
			Log.e(TAG, "Could not get file list from template manager.", e);
			exception = e;
			mHaveError = true;
			formsets = null;
		}
		return formsets;
	}

	@Override
	protected void onStartLoading() {
		// With the formsets field null a background load is forced; otherwise that list is
		// delivered without reloading.
		if (this.formsets == null) {
			forceLoad();
		} else {
			deliverResult(this.formsets);
		}
	}

}
