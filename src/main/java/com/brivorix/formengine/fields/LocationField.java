/*
 * Address input field that can geocode the typed text and let the user pick one of the results.
 * The search button starts a ReverseGeocoder with the trimmed text. Its GeoListener fills the
 * input directly when one location comes back, or swaps the input for a spinner of names when
 * several do, with a clear button to return to typing. The chosen Location goes to a linked
 * ElementGeoLocation, and setValue and setGeoLocationElement tag that element's location with the
 * field text as its "name" extra and publish it to the FormEngine singleton. Blur scripts come
 * from InputField, and the change watcher here only tracks the text.
 */
package com.brivorix.formengine.fields;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatEditText;

import com.brivorix.R;
import com.brivorix.eviews.ElementGeoLocation;
import com.brivorix.formengine.FormEngine;
import com.brivorix.formengine.ScriptHandler;
import com.brivorix.geocoding.IReverseGeoCoderListener;
import com.brivorix.geocoding.ReverseGeocoder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationField extends InputField {

    private static final int MIN_ADDRESS_SIZE = 6;
	private EditText input; 
	private Spinner spinner;
	private ImageButton searchButton;
	private ImageButton clearButton;
	private String currentAddress;

    /**
     * Results of the latest geocode. Spinner position p (p ≥ 1) maps to locations.get(p - 1),
     * because the spinner's first entry is the "Select One" prompt.
     */
    private List<Location> locations;
	
	/**
	 * Geocoders started by the search button. Each new search cancels and removes all earlier ones
	 * before adding its own, so after a search the list holds only the latest one.
	 */
	private ArrayList<ReverseGeocoder> geocoders;

	private ElementGeoLocation geoLocationElement;

	/**
	 * Assigned by MyTextWatcher's constructor, that is, when installOnChangeListener runs.
	 */
	private ScriptHandler handler = null;
	
    public static final String TAG = LocationField.class.getSimpleName();
    
	/**
	 * Keeps the last trimmed text of the input and updates it on real changes. It does not call
	 * the ScriptHandler.
	 */
	private final class MyTextWatcher implements TextWatcher {

        private FormField field;
        private String currentAddress;


        public MyTextWatcher(FormField field, ScriptHandler handler, String currentAddress) throws JSONException {

            this.field = field;
            LocationField.this.handler = handler;
            
            if (currentAddress == null)
                currentAddress = "";

            this.currentAddress = currentAddress.trim();
        }

		@Override
		public void afterTextChanged(Editable s) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

            if (s == null)
                s = "";

            String newAddress = s.toString().trim();

            if(newAddress.equals(currentAddress))
            	return;

            currentAddress = newAddress;
		}
		
	}

	@Override
	protected void onFinishInflate() {
		// Runs after the layout is inflated, so the child views looked up here exist. setValue and
		// the click handlers rely on these references being set.
		geocoders = new ArrayList<>();

		spinner = (Spinner)findViewById(R.id.spinner);
		input = (EditText)findViewById(R.id.input);

		// Starts with an empty adapter; GeoListener.onLocations later installs the real list of
		// names.
		spinner.setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, new ArrayList()));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the "Select One" prompt, so selecting it clears the linked
				// element's location instead of picking a result.
				if(position == 0) {
					if(geoLocationElement != null) {
						geoLocationElement.setValues(null);
					}

					return;
				}

				if (locations != null) {
					// Example: with three results the spinner holds four entries, and position 2
					// selects locations.get(1), whose "name" extra (or "N/A") replaces the input
					// text.
					input.setText(locations.get(position - 1).getExtras().getString("name", "N/A"));

					if(geoLocationElement != null) {
						geoLocationElement.setValues(locations.get(position - 1));
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		spinner.setVisibility(GONE);
		input.setVisibility(VISIBLE);

		searchButton = (ImageButton)findViewById(R.id.search);
		clearButton = (ImageButton)findViewById(R.id.clear);

		try {
			listener = new GeoListener(this);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Returns to typing mode: hides the spinner, empties the input and clears the linked
		// element. The stored locations list is kept.
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Show editText
				spinner.setVisibility(GONE);
				input.setVisibility(VISIBLE);
				input.setText("");

				clearButton.setVisibility(GONE);
				searchButton.setVisibility(VISIBLE);

				if(geoLocationElement != null) {
					geoLocationElement.setValues(null);
				}
			}
		});

		// Geocode the entered address
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				String inputText = input.getText().toString().trim();
				currentAddress = inputText;

				// Empty or whitespace-only input starts no search and leaves any running geocoders
				// alone.
				if(inputText.length() > 0) {

	                // Cancel any currently running geocoders
	                while(geocoders.size() > 0) {
	                    ReverseGeocoder geocoder = geocoders.remove(0);
	                    geocoder.cancel(true);
	                }

	                ReverseGeocoder geocoder = null;
					try {
						geocoder = new ReverseGeocoder(inputText, listener);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					geocoders.add(geocoder);
	                geocoder.execute();
	            }
			}
		});

		super.onFinishInflate();
	}
	
	public LocationField(Context context) {
		super(context);
	}
	
	public LocationField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void installOnChangeListener(ScriptHandler handler) throws Exception {
		EditText inputControl = (EditText) findViewById(R.id.input);
		MyTextWatcher textWatcher = new MyTextWatcher(this, handler, inputControl.getText().toString());
		inputControl.addTextChangedListener(textWatcher);
	}

    @Override
	public String getValue() throws Exception {
        AppCompatEditText input = (AppCompatEditText) findViewById(R.id.input);
		return input.getText().toString();
	}

    @Override
	public void setValue(String value) throws Exception {
        // Casts to AppCompatEditText, so the R.id.input view must be one, while onFinishInflate
        // only needs an EditText.
        AppCompatEditText input = (AppCompatEditText) findViewById(R.id.input);
		input.setText(value);

		// Tags the linked element's current location with the new text as its "name" and publishes
		// it, so the FormEngine sees the same name the user sees.
		if(geoLocationElement != null) {
				Location location = geoLocationElement.getLocation();
				if(location != null) {
					Bundle bundle = new Bundle();
					bundle.putString("name", getValue());
					location.setExtras(bundle);
					FormEngine.getInstance().setLocation(geoLocationElement.getLocation());
			}
		}

		// Always resets to typing mode, hiding any result spinner left from an earlier search.
		spinner.setVisibility(GONE);
		input.setVisibility(VISIBLE);
		clearButton.setVisibility(GONE);
		searchButton.setVisibility(VISIBLE);
	}

	private final class GeoListener implements IReverseGeoCoderListener {

		private FormField field;

		public GeoListener(FormField field) throws JSONException {
			this.field = field;


		}

		@Override
		public synchronized void onLocation(Location location) {

		}

		@Override
		public synchronized void onLocations(List<Location> locations) {

			// Replaces the previous results even when the new list is empty; an empty list changes
			// nothing on screen.
			LocationField.this.locations = locations;

			if (LocationField.this.locations.size() > 0) {

				// Hides the soft keyboard once there is at least one result, using the input's
				// window token.
				InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(LocationField.this.input.getWindowToken(),0);

				if (LocationField.this.locations.size() > 1) {
					List<String> names = new ArrayList<>();
					// The prompt entry shifts every location name down by one place, which the
					// selection listener undoes with position - 1.
					names.add("Select One");
					for (int i = 0; i < LocationField.this.locations.size(); i++) {
						names.add(LocationField.this.locations.get(i).getExtras().getString("name", "N/A"));
					}

					spinner.setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, names));

					// Show spinner
					input.setVisibility(GONE);
					spinner.setVisibility(VISIBLE);
					clearButton.setVisibility(VISIBLE);
					searchButton.setVisibility(GONE);

				} else {

                    input.setText(locations.get(0).getExtras().getString("name", "N/A"));
                    // Puts the caret at the end of the filled-in name.
                    input.setSelection(input.getText().length(), input.getText().length());

					if(geoLocationElement != null) {
						geoLocationElement.setValues(locations.get(0));
					}

                }
			}
		}

		@Override
		public synchronized void onError(Exception e) {
			Log.e(TAG, "onError", e);
		}

		private JSONObject valueObject = null;
	}

	private GeoListener listener; 
	
	/**
	 * Links both ways: this field keeps the element, and the element is told about this field. If
	 * the element already has a location, it is tagged with the current text as "name" ("N/A" if
	 * getValue throws) and published to FormEngine.
	 */
	public void setGeoLocationElement(ElementGeoLocation elementGeoLocation) {
		geoLocationElement = elementGeoLocation;
		geoLocationElement.setlocationField(this);
		
		Location location = elementGeoLocation.getLocation();
		if(location != null) {
			Bundle bundle = new Bundle();
			String name = "N/A";
			
			try {
				name = getValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			bundle.putString("name", name);
			location.setExtras(bundle);
			FormEngine.getInstance().setLocation(elementGeoLocation.getLocation());
		}
	}

	public ElementGeoLocation getGeoLocationElement() {
		return geoLocationElement;
	}
}
