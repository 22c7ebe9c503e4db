/*
 * Edits the explorer connection settings in a dialog and stores them as one JSON string through an
 * ExplorerPreferenceHolder. The constructor loads the resource default and onSetInitialValue then
 * loads the persisted string. onCreateDialogView copies the holder's values into the widgets, and
 * a positive onDialogClosed copies them back and persists the holder's text. The verify button
 * runs a background task that checks the values currently typed, not the saved ones, and shows the
 * outcome in a toast.
 */
package com.brivorix.preferences;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.brivorix.R;
import com.brivorix.Utilities;
import com.brivorix.utils.ExplorerUploader;

import org.json.JSONException;

public class ExplorerPreference extends DialogPreference {

	private static final String TAG = ExplorerPreference.class.getSimpleName();
	/**
	 * Starts empty so the getters have an object to read even if both JSON parses fail.
	 */
	private ExplorerPreferenceHolder prefs = new ExplorerPreferenceHolder();
	private EditText txtServicesServer = null;
	private EditText txtUserId = null;
	private EditText txtPassword = null;
	private CheckBox cbUseSSL = null;
	private Button btnVerify = null;
	private Spinner spinnerOption  = null;
	private VerifyConnectionTask verifyTask  = null;

	public ExplorerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setDialogLayoutResource(R.layout.pref_explorer_dlg);
		
		try {
			// Only a fallback; onSetInitialValue replaces it with the persisted value when the
			// preference is attached.
			prefs = new ExplorerPreferenceHolder(getDefaultValue());
		} catch (JSONException e) {
			Log.w(TAG, e);
		}
	}

	@Override
	protected View onCreateDialogView() {
		
		View view = super.onCreateDialogView();

		this.txtServicesServer = view.findViewById(R.id.explorer_services_server);
		this.txtUserId = view.findViewById(R.id.explorer_user_id);
		this.txtPassword = view.findViewById(R.id.explorer_password);
		this.cbUseSSL = view.findViewById(R.id.explorer_use_ssl);
		this.spinnerOption = view.findViewById(R.id.explorer_option);
	
		this.btnVerify = view.findViewById(R.id.explorer_verify_connection);

		this.txtServicesServer.setText(prefs.getServicesServer());
		this.txtUserId.setText(prefs.getUserId());
		this.txtPassword.setText(prefs.getPassword());
		this.cbUseSSL.setChecked(prefs.getUseSSL());
		// The spinner position is the Option ordinal, so the spinner entries must stay in the enum
		// order delete, prompt, keep.
		this.spinnerOption.setSelection(prefs.getOption().ordinal());
		
		this.btnVerify.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				verifyTask = new VerifyConnectionTask(ExplorerPreference.this.getContext());
				verifyTask.execute();
			}
		});
		
		return view;
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		try {
			// Ignores both arguments and always reads the persisted string, with the resource
			// default as the fallback when nothing is stored.
			prefs = new ExplorerPreferenceHolder(this.getPersistedString(getDefaultValue()));
		} catch (JSONException e) {
			Log.w(TAG, e);
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			prefs.setServicesServer(this.txtServicesServer.getText().toString());
			prefs.setUserId(this.txtUserId.getText().toString());
			prefs.setPassword(this.txtPassword.getText().toString());
			prefs.setUseSSL(this.cbUseSSL.isChecked());
			prefs.setOption(this.spinnerOption.getSelectedItemPosition());
			// The holder's toString is its JSON text, which the constructor and onSetInitialValue
			// parse back.
			persistString(prefs.toString());
		}
		// Cancels a verification still running so it does not toast or touch the button after the
		// dialog is gone.
		if (this.verifyTask != null && this.verifyTask.getStatus() == AsyncTask.Status.RUNNING) {
			this.verifyTask.cancel(true);
		}
	}

	private String getDefaultValue() {
		
		return Utilities.fixJsonQuotes(getContext().getString(R.string.default_explorer_settings));
	}

	private final class VerifyConnectionTask extends AsyncTask<String, Void, Exception> {

		private Context context = null;
		private ExplorerUploader uploader = null;

		public VerifyConnectionTask(Context context) {
			this.context = context;
			this.uploader = new ExplorerUploader(context);
		}

		@Override
		protected void onPreExecute() {
			// Disabled until onPostExecute, so only one verification runs at a time.
			ExplorerPreference.this.btnVerify.setEnabled(false);
		}

		@Override
		protected Exception doInBackground(String... params) {
			try {
				if (!uploader.verifyConnection(
						ExplorerPreference.this.txtServicesServer.getText().toString(),
						ExplorerPreference.this.txtUserId.getText().toString(),
						ExplorerPreference.this.txtPassword.getText().toString(),
						ExplorerPreference.this.cbUseSSL.isChecked())) {
					// A false result becomes an exception with the error message, so onPostExecute
					// reports it the same way as a thrown failure.
					return new Exception(context.getString(R.string.explorer_verify_connection_error));
				}
			}
			catch (Exception e) {
				return e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Exception result) {
			
			// A cancelled task returns here and leaves the button disabled.
			if(this.isCancelled()) return;
		
			if (result != null) {
				Toast.makeText(context, result.getMessage(), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, R.string.explorer_verify_connection_succcess, Toast.LENGTH_SHORT).show();				
			}
			ExplorerPreference.this.btnVerify.setEnabled(true);
		}
	};
}
