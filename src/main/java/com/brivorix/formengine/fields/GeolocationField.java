/*
 * Form field with separate latitude and longitude text views whose edits are written into the
 * Field's JSON under value_object. installOnChangeListener seeds one watcher per view with that
 * view's current text, so work is triggered only by a real change after installation. On each
 * change the watcher checks that the trimmed text parses as a number, stores the text or removes
 * the key, and then asks the ScriptHandler to run the change script. Blur, click, getValue and
 * setValue requests throw an Exception.
 */
package com.brivorix.formengine.fields;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.formengine.ScriptHandler;

import java.text.NumberFormat;
import java.text.ParseException;

public class GeolocationField extends FormField {
    /**
     * Tracks one coordinate. fieldName picks the key in value_object ("latitude" or "longitude"),
     * and currentString holds the last trimmed text seen, so edits that only add or remove
     * surrounding spaces are ignored.
     */
    private class MyTextWatcher implements TextWatcher {


        private FormField field = null;
        private ScriptHandler handler = null;
        private String fieldName = null;
        private String currentString = null;


        public MyTextWatcher(FormField field, ScriptHandler handler, String fieldName, String currentValue) {
            this.field = field;
            this.handler = handler;
            this.fieldName = fieldName;

            if(currentValue == null)
                currentValue = "";

            currentString = currentValue;
        }


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(s == null)
                s = "";

            String newString = s.toString().trim();

            // If the string has, in fact, changed.
            if(!newString.equals(currentString)) {
                currentString = newString;

                try {
                    // Validate coordinates
                    NumberFormat format = NumberFormat.getInstance();
                    // NumberFormat uses the device's default locale, so the separators follow that
                    // locale. It parses a leading number: "12.5abc" passes, while an empty string
                    // or "abc" throws ParseException.
                    Double coordinates = format.parse(newString).doubleValue();

                }
                catch (ParseException e) {
                    Log.e(TAG, e.getMessage());
                    // A null value makes JSONObject.put remove the key, so an unparseable
                    // coordinate clears the stored entry rather than leaving the earlier text in
                    // place.
                    newString = null;
                }

                // Set the field's value to the new string.
                try {
                    // If the Field JSON has no value_object object, this throws and is only
                    // logged, and the change script is not run either.
                    field.getField().getJson().getJSONObject("value_object").put(fieldName, newString);
                    handler.handleOnChange(field);
                }
                catch(Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }


    public GeolocationField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GeolocationField(Context context) {
        super(context);
    }

    @Override
    public void installOnBlurListener(ScriptHandler handler) throws Exception {
        throw new Exception("Not yet implemented.");
    }

    @Override
    public void installOnChangeListener(ScriptHandler handler) throws Exception {
        TextView latitudeView = (TextView)findViewById(R.id.latitude);
        TextView longitudeView = (TextView)findViewById(R.id.longitude);

        String latitude = latitudeView.getText().toString();
        String longitude = longitudeView.getText().toString();

        MyTextWatcher latitudeTextWatcher = new MyTextWatcher(this, handler, "latitude", latitude);
        MyTextWatcher longitudeTextWatcher = new MyTextWatcher(this, handler, "longitude", longitude);

        latitudeView.addTextChangedListener(latitudeTextWatcher);
        longitudeView.addTextChangedListener(longitudeTextWatcher);
    }

    public void installOnClickListener(ScriptHandler handler) throws Exception {
        throw new Exception("Not yet implemented.");
    }

    @Override
    public String getValue() throws Exception {
        throw new Exception("Not yet implemented.");
    }

    @Override
    public void setValue(String value) throws Exception {
        throw new Exception("Not yet implemented.");
    }
}
