/*
 * A TextView that shows a millisecond timestamp as formatted date text using Android's DateFormat.
 * A per-view format set through setFormat takes precedence. Otherwise a static default is used,
 * which is replaced once per process from a string resource.
 */
package com.brivorix.views.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.brivorix.R;

import java.util.Calendar;

public class DateTimeTextView extends AppCompatTextView {

    private static boolean initialized = false;
    private static String defaultFormat = "dd-MM-yyyy kk:mm";
    /**
     * One Calendar per view, reset on each setMilli call, so the text reflects only the latest
     * timestamp in the device's default time zone.
     */
    private Calendar calendar = Calendar.getInstance();
    private String format = null;

    public DateTimeTextView(Context context) {
        super(context);
        init();
    }

    public DateTimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DateTimeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        init();
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getFormat() {
        return format;
    }

    public void setMilli(long millis) {
        // Example: with no setFormat call, the resource default is used, or dd-MM-yyyy kk:mm if
        // that resource was not found.
        setMilli(millis,format==null?defaultFormat:format);
    }

    public void setMilli(long millis, String format) {
        calendar.setTimeInMillis(millis);
        String text = DateFormat.format(format,calendar).toString();
        setText(text);
    }

    private void init() {
        if ( initialized )
            return;

        try {
            defaultFormat = getContext().getResources().getString(R.string.default_date_format);
        } catch ( Resources.NotFoundException ignored ) {
        }

        initialized = true;
    }
}
