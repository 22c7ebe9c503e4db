/*
 * Edits a latitude, longitude and accuracy triple for a form element, keeping the text views and
 * the element's value JSONObject in step. setElement must run once the view is attached, since the
 * accuracy views are looked up in the parent; it loads the stored numbers, then wires the text
 * watchers and the capture button. Typed text is parsed into the JSON object. The capture button
 * opens a GeoLocationDialog, and a chosen location overwrites all fields and starts reverse
 * geocoding, whose result sets the linked LocationField's text and the FormEngine location.
 * setValues applies or clears a location directly.
 */
package com.brivorix.eviews;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.formengine.FormEngine;
import com.brivorix.formengine.fields.FormField;
import com.brivorix.formengine.fields.LocationField;
import com.brivorix.geocoding.Geocoder;
import com.brivorix.geocoding.IReverseGeoCoderListener;
import com.brivorix.jsonwrappers.Element;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ElementGeoLocation extends LinearLayout implements View.OnClickListener, GeoLocationDialog.GeoLocationListener {

    private static final String TAG = ElementGeoLocation.class.getSimpleName();

    private GeoLocationDialog mDialog = null;

    private TextView mTVLon;
    private TextView mTVLat;
    private TextView mTVAcc;
    private LinearLayout mAccContainer;

    private JSONObject mValue = null;

    /**
     * Shows four decimals, e.g. 48.208493 is shown as "48.2085". String.format uses the default
     * locale, so a comma may appear as the decimal mark.
     */
    private String mDisplayFormat = "%.4f";
    private LocationField locationField;
    private Location location;
    /**
     * Reverse-geocoding listener for the current lookup; it is cleared after its address has been
     * applied.
     */
    private GeoListener listener;

    public ElementGeoLocation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ElementGeoLocation(Context context) {
        super(context);
    }

    public void setElement(Element element) {
        mValue = element.getValueObject();

        mTVLat = (TextView) findViewById(R.id.latitude);
        mTVLon = (TextView) findViewById(R.id.longitude);
        // These two views live in the parent, so getParent() must already be a ViewGroup at this
        // point.
        mTVAcc = (TextView) ((ViewGroup) getParent()).findViewById(R.id.accuracy);
        mAccContainer = (LinearLayout) ((ViewGroup) getParent()).findViewById(R.id.accuracy_container);

        if (mValue == null) {
            // A new object is attached to the element so that every later put lands in the
            // element's value.
            mValue = new JSONObject();
            element.setValueObject(mValue);
        }else if (mValue.length() > 0) {
            // Missing keys read as 0, and a stored 0 shows as blank text. For example,
            // {"latitude":0,"longitude":16.37} shows only the longitude.
            Double lat = mValue.optDouble("latitude", 0);
            Double lon = mValue.optDouble("longitude", 0);
            location = new Location("");

            location.setLatitude(lat);
            location.setLongitude(lon);
            // Accuracy is shown, and copied onto the Location, only when the key exists.
            Double acc = mValue.has("accuracy") ? mValue.optDouble("accuracy") : null;

            mTVLat.setText(lat != 0d ? String.format(mDisplayFormat, lat) : "");
            mTVLon.setText(lon != 0d ? String.format(mDisplayFormat, lon) : "");
            if (acc != null) {
                mAccContainer.setVisibility(View.VISIBLE);
                mTVAcc.setText(String.valueOf(acc.floatValue()));
                location.setAccuracy(acc.floatValue());
            }
        }
        // The watchers are added after the initial setText calls, so loading does not write the
        // formatted, rounded text back into the JSON.
        mTVLat.addTextChangedListener(new MyTextWatcher("latitude"));
        mTVLon.addTextChangedListener(new MyTextWatcher("longitude"));

        ImageButton btnCapture = (ImageButton) findViewById(R.id.useHardware);
        btnCapture.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        mDialog = new GeoLocationDialog(getContext(), this);
        mDialog.show();
    }

    private final class MyTextWatcher implements TextWatcher {

        private String mField;

        public MyTextWatcher(String field) {
            mField = field;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Empty text is ignored, so clearing a field keeps the last stored number. A decimal
            // comma, as shown where the locale uses one, is read as a point.
            if (s == null || s.length() <= 0) {
                return;
            }

            // A parse failure such as "4a" is logged, and the stored number is left as it was.
            try {
                Double value = Double.parseDouble(s.toString().replace(',', '.'));
                mValue.put(mField, value);
            } catch (Exception e) {
                Log.e(TAG, "Error saving lat/long", e);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    @Override
    public void onGeoLocationSelected(Location location) {
        if (mDialog != null) {
            mDialog.dismiss();
        }

        if (location == null) {
            return;
        }
        this.location = location;
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        try {
            // setText fires the watcher, which stores the rounded text value. The put right after
            // it replaces that with the full-precision number, so this order matters.
            mTVLat.setText(String.format(mDisplayFormat, lat));
            mValue.put("latitude", lat);
            mTVLon.setText(String.format(mDisplayFormat, lon));
            mValue.put("longitude", lon);
            // Without accuracy, the key is dropped and its row hidden, so an older reading's
            // accuracy does not remain; elevation is handled the same way.
            if (location.hasAccuracy()) {
                float acc = location.getAccuracy();
                mTVAcc.setText(String.valueOf(acc));
                mValue.put("accuracy", acc);
                mAccContainer.setVisibility(View.VISIBLE);
            } else {
                mTVAcc.setText("-");
                mValue.remove("accuracy");
                mAccContainer.setVisibility(View.GONE);
            }
            if(location.hasAltitude()) {
                mValue.put("elevation", location.getAltitude());
            }else{
                mValue.remove("elevation");
            }

            try {
                // The GeoListener constructor declares JSONException, hence the catch; if it
                // throws, listener keeps its earlier value.
                listener = new GeoListener();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Coordinates reach the geocoder as decimal strings made by string concatenation, e.g.
            // 48.2 becomes "48.2".
            Geocoder geocode = new Geocoder(lat + "", lon + "", listener);
            geocode.execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public Location getLocation() {
        return location;
    }

    public void setValues(Location location) {
        this.location = location;

        // A null location clears every text view and removes all four keys, and FormEngine is not
        // updated on this path.
        if (location == null) {
            mTVLat.setText("");
            mValue.remove("latitude");
            mTVLon.setText("");
            mValue.remove("longitude");
            mTVAcc.setText("");
            mValue.remove("accuracy");
            mAccContainer.setVisibility(View.GONE);
            mValue.remove("elevation");
            return;
        }

        double lat = location.getLatitude();
        double lon = location.getLongitude();
        try {
            // Same order as in onGeoLocationSelected: the text is set first, then the
            // full-precision put replaces the watcher's rounded value.
            mTVLat.setText(String.format(mDisplayFormat, lat));
            mValue.put("latitude", lat);
            mTVLon.setText(String.format(mDisplayFormat, lon));
            mValue.put("longitude", lon);
            if (location.hasAccuracy()) {
                float acc = location.getAccuracy();
                mTVAcc.setText(String.valueOf(acc));
                mValue.put("accuracy", acc);
                mAccContainer.setVisibility(View.VISIBLE);
            } else {
                mTVAcc.setText("");
                mValue.remove("accuracy");
                mAccContainer.setVisibility(View.GONE);
            }

            if(location.hasAltitude()) {
                mValue.put("elevation", location.getAltitude());
            }else{
                mValue.remove("elevation");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This line is reached even when a put failed, since that exception is caught above.
        FormEngine.getInstance().setLocation(location);
    }

    public void setlocationField(LocationField locationField) {
        this.locationField = locationField;
    }
    private final class GeoListener implements IReverseGeoCoderListener {
        private JSONObject valueObject = null;
        private FormField field;

        public GeoListener() throws JSONException {
        }

        @Override
        public synchronized void onLocation(Location location) {
            // Closes the dialog in case it is still showing when the address arrives.
            if (mDialog != null) {
                mDialog.dismiss();
            }
            ElementGeoLocation.this.location = location;
            try {
                if (locationField != null) {
                    try {
                        Bundle bundle = location.getExtras();
                        // The address is read from the "name" entry of the Location's extras, with
                        // "N/A" when that entry is absent, and only when a LocationField is
                        // linked.
                        String address = bundle.getString("name", "N/A");
                        locationField.setValue(address);
                        FormEngine.getInstance().setLocation(ElementGeoLocation.this.location);
                        // Clearing the outer reference marks this lookup as done.
                        listener = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                Log.e(LocationField.TAG, e.getMessage(), e);
            }
        }

        @Override
        public synchronized void onLocations(List<Location> locations) {
            // Nothing for me, sorry.
        }

        @Override
        public synchronized void onError(Exception e) {
            // Geocoding errors are only logged; the coordinates already written stay in place.
            Log.e(LocationField.TAG, "onError", e);
        }

    }
}
