/*
 * Form field backed by a date-time picker. Only setValue does work: it turns an ISO date string
 * into epoch milliseconds through Utilities, loads that into a default-locale Calendar and hands
 * it to the picker under R.id.input. The other three operations throw an Exception to their
 * caller.
 */
package com.brivorix.formengine.fields;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.brivorix.R;
import com.brivorix.Utilities;
import com.brivorix.eviews.ElementDateTimePicker;
import com.brivorix.formengine.ScriptHandler;

import java.util.Calendar;
import java.util.Locale;

public class DateTimeField extends FormField {

    public DateTimeField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DateTimeField(Context context) {
        super(context);
    }

    @Override
    public void installOnBlurListener(ScriptHandler handler) throws Exception {
        throw new Exception("Not yet implemented.");
    }

    @Override
    public void installOnChangeListener(ScriptHandler handler) throws Exception {
        throw new Exception("Not yet implemented.");
    }

    @Override
    public String getValue() throws Exception {
        throw new Exception("Not yet implemented.");
    }

    @Override
    public void setValue(String value) throws Exception {
        final ElementDateTimePicker picker = (ElementDateTimePicker) findViewById(R.id.input);
        // If parsing fails, the picker is not touched and the error is only logged, so a bad date
        // string never reaches the caller as an exception.
        try {
            long millis = Utilities.getMillisFromISODate(value);
            Calendar c = Calendar.getInstance(Locale.getDefault());
            c.setTimeInMillis(millis);
            picker.onDateTimeSet(c);
        }
        catch(Exception e) {
            Log.e(TAG, "Error setting date time field", e);
        }
    }
}
