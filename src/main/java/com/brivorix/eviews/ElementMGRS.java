package com.brivorix.eviews;

import android.content.Context;
import android.location.Location;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.jsonwrappers.Element;
import com.brivorix.worldwind.geom.coords.MGRSCoordConverter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits an MGRS coordinate as four text fields, mirrors each field into the element's JSON value
 * and derives latitude and longitude from them.
 */
public class ElementMGRS extends LinearLayout implements View.OnClickListener, MGRSDialog.MGRSListener{


	private static final String TAG=ElementMGRS.class.getSimpleName();

	private JSONObject mValue = null;
	private MGRSDialog mDialog = null;
	private MGRSCoordConverter mConverter = new MGRSCoordConverter();
	private String label = "";

	private TextView mTVGzd, mTVSqid, mTVEasting, mTVNorthing;
	private TextView mLatitude, mLongitude;

	public ElementMGRS(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ElementMGRS(Context context) {
		super(context);
	}

	/**
	 * Set the element for this view
	 * @param element
	 */
	public void setElement(Element element){
		mValue = element.getValueObject();
		label = element.getLabel();

		mTVGzd = (TextView) findViewById(R.id.gzd);
		mTVSqid = (TextView) findViewById(R.id.sqId);
		mTVEasting = (TextView) findViewById(R.id.easting);
		mTVNorthing = (TextView) findViewById(R.id.northing);

		mLatitude = (TextView) findViewById(R.id.latitude);
		mLongitude = (TextView) findViewById(R.id.longitude);

		// An empty element gets a new object that is stored back on it, so later puts from the
		// watchers land in the element's value.
		if (mValue == null) { // the element is empty
			mValue= new JSONObject();
			element.setValueObject(mValue);

		} else { // element contains data
			mTVGzd.setText(mValue.optString("gzd"));
			mTVSqid.setText(mValue.optString("sq_id"));
			mTVEasting.setText(mValue.optString("easting"));
			mTVNorthing.setText(mValue.optString("northing"));
			// the stored position is shown as it is, so one taken from a GPS fix is kept
			mLatitude.setText(mValue.optString("latitude"));
			mLongitude.setText(mValue.optString("longitude"));
		}

		// The watchers are added after the stored values are shown, so showing them does not
		// rerun the conversion over the stored position.
		mTVGzd.addTextChangedListener(new MyTextWatcher("gzd"));
		mTVSqid.addTextChangedListener(new MyTextWatcher("sq_id"));
		mTVEasting.addTextChangedListener(new MyTextWatcher("easting"));
		mTVNorthing.addTextChangedListener(new MyTextWatcher("northing"));

		ImageButton button = (ImageButton) findViewById(R.id.useHardware);
		button.setOnClickListener(this);
	}

	@Override
	public void onClick(View v){
		mDialog = new MGRSDialog(this, this, label);
		mDialog.show();
	}

	private void convertToGeo(){
		final String gzd = mValue.optString("gzd");
		final String sqId = mValue.optString("sq_id");
		final String easting = mValue.optString("easting");
		final String northing = mValue.optString("northing");

		// The fields are joined with no separators, e.g. "33T" + "WN" + "12345" + "67890" gives
		// "33TWN1234567890". Zero means success, and the converter's results are in radians.
		final long convError = mConverter.convertMGRSToGeodetic(gzd + sqId + easting + northing);
		if (convError == 0L){ // conversion succeeded

			final double lat = Math.toDegrees(mConverter.getLatitude());
			final double lon = Math.toDegrees(mConverter.getLongitude());

			try {
				mValue.put("latitude", lat);
				mValue.put("longitude", lon);

				mLatitude.setText(String.valueOf(lat));
				mLongitude.setText(String.valueOf(lon));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else{
			// Any nonzero error, including from a half-typed field, drops the derived position so
			// a stale one never stays next to changed fields.
			mValue.remove("latitude");
			mValue.remove("longitude");
			mLatitude.setText("");
			mLongitude.setText("");
		}
	}

	@Override
	public void onMGRSSelected(String formatted, Location gpsLocation){
		// Expects "GZD+square easting northing" split by spaces, e.g. "33TWN 12345 67890" gives
		// gzd "33T" and sqId "WN". Fewer than three tokens, or a first token shorter than three
		// characters, throws.
		final String[] tokens = formatted.split("[ ]+");
		final String gzd = tokens[0].substring(0, 3);
		final String sqId = tokens[0].substring(3);
		final String easting = tokens[1];
		final String northing = tokens[2];

		try {
			// Each setText fires its watcher, which runs convertToGeo and rewrites latitude and
			// longitude. The GPS values must therefore be put after all four fields so they are
			// the ones kept and shown.
			mTVGzd.setText(gzd);
			mValue.put("gzd", gzd);

			mTVSqid.setText(sqId);
			mValue.put("sq_id", sqId);

			mTVEasting.setText(easting);
			mValue.put("easting", easting);

			mTVNorthing.setText(northing);
			mValue.put("northing", northing);

			// latitude, longitude, accuracy and elevation are taken from the GPS fix
			mValue.put("latitude", gpsLocation.getLatitude());
			mValue.put("longitude", gpsLocation.getLongitude());
			mLatitude.setText(String.valueOf(gpsLocation.getLatitude()));
			mLongitude.setText(String.valueOf(gpsLocation.getLongitude()));
			if (gpsLocation.hasAccuracy())
				mValue.put("accuracy", (double)gpsLocation.getAccuracy());
			else
				mValue.remove("accuracy");

			if (gpsLocation.hasAltitude())
				mValue.put("elevation", gpsLocation.getAltitude());
			else
				mValue.remove("elevation");

		} catch (JSONException e) {
			Log.e(TAG, "json exception", e);
		}

		// mDialog is only assigned in onClick, so this callback relies on the dialog having been
		// opened from there.
		mDialog.dismiss();
	}

	/**
	 * Stores the trimmed text of one field under the given JSON key, then recomputes the geodetic
	 * position.
	 */
	private final class MyTextWatcher implements TextWatcher {
		private String mField;

		public MyTextWatcher(String field) {
			mField = field;
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try {
				// Null is stored as an empty string so the key is always present after an edit.
				if (s == null) { // if no value entered for this text field
					s = "";
				}
				mValue.put(mField, s.toString().trim());

				convertToGeo();
			} catch (JSONException e) {
				Log.e(TAG, "json error", e);
			}
		}

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

	}
}
