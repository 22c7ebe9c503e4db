/*
 * Shows an element's date-time, stored as epoch milliseconds in text form, in a text field that
 * opens a DateTimePickerDialog when tapped and writes the chosen moment back to the element. The
 * display format comes from a resource, and is then replaced by the element's "date_format" entry
 * when that entry is not blank.
 */
package com.brivorix.eviews;

import android.content.Context;
import android.graphics.Canvas;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;
import com.brivorix.R;
import com.brivorix.jsonwrappers.Element;

import java.util.Calendar;

public class ElementDateTimePicker extends TextInputEditText implements View.OnClickListener, DateTimePickerDialog.DateTimeSetListener {

    private String dateFormat = "dd-MM-yyyy kk:mm";

    private Element mElement = null;

    private DateTimePickerDialog mDialog = null;

    private Calendar mCalendar = Calendar.getInstance();

    private String label = "";

    public ElementDateTimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ElementDateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ElementDateTimePicker(Context context) {
        super(context);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // These flags are reapplied on each draw, so the field stays unfocusable for typing and
        // taps go to onClick.
        setFocusable(false);
        setClickable(true);
        setLongClickable(false);
    }

    private void init() {
        try {
            dateFormat = getContext().getResources().getString(R.string.default_date_format);
        } catch (Exception e) {
            e.printStackTrace();

            dateFormat = "dd-MM-yyyy kk:mm";
        }

    }

    public void setElement(Element element) {
        mElement = element;

        String value = element.getValue();
        label = element.getLabel();
        if (element.getObject().has("date_format")) {
            String format = element.getObject().optString("date_format");
            // A blank "date_format" keeps the resource format, or the format already in use.
            if (format != null && format.trim().length() > 0) {
                dateFormat = format;
            }
        }

        if (value != null && !value.trim().equals("")) {
            try {
                // Example: "0" sets the calendar to the epoch, and the text shows that moment in
                // the device's time zone. Non-numeric text is logged and leaves the field's text
                // unchanged.
                Long millis = Long.parseLong(value);
                mCalendar.setTimeInMillis(millis);
                setText(getDateString(mCalendar));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The dialog edits this same Calendar instance as the pickers change. The element value is
        // written only when onDateTimeSet runs from the dialog's positive button.
        mDialog = new DateTimePickerDialog(this, dateFormat, label, mCalendar);
        mDialog.show();
    }

    @Override
    public void onDateTimeSet(Calendar calendar) {
        mCalendar = calendar;
        // The moment is stored as its millisecond count in decimal text, which is the form
        // setElement parses.
        mElement.setValue(String.valueOf(calendar.getTimeInMillis()));
        this.setText(getDateString(calendar));
        mDialog.dismiss();
    }

    /**
     * Builds a string representation of the time.
     */
    private String getDateString(Calendar calendar) {

        CharSequence dateString = DateFormat.format(dateFormat, calendar);
        return dateString.toString();
    }

}
