package com.brivorix.eviews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import com.brivorix.R;
import com.brivorix.utils.DateFormatAnalyzer;
import com.brivorix.views.widgets.datetime.IEmpiTimePicker;

import java.util.Calendar;

/**
 * Dialog with a DatePicker and a time picker. Every edit is written straight into mCalendar, and
 * OK reports that same Calendar object to the listener.
 */
public class DateTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener, DatePicker.OnDateChangedListener, IEmpiTimePicker.OnEmpiTimeChangedListener {

    public interface DateTimeSetListener {
        void onDateTimeSet(Calendar calendar);
    }

    View mInnerView = null;

    Calendar mCalendar = null;

    private DateTimeSetListener mListener = null;

    /**
     This constructor allows you to instantiate the dialog 
     while passing a style parameter to the base dialog class.
     @param picker   The picker to be notified when the user sets the time
     @param format   The format specification for the date/time to be shown
     @param title    The title of the dialog (optional - default R.string.datetime_picker_dialog_title)
     @param calendar The initial calendar to use for date/time values
     @param theme    The base dialog theme to use (optional - default 0)
     */
    protected DateTimePickerDialog(ElementDateTimePicker picker, String format, String title, Calendar calendar, int theme) {
        super(picker.getContext(), theme);
        mListener = picker;
        // A null calendar starts the dialog at the current time. Otherwise the caller's Calendar
        // is kept by reference and changed in place as the user edits.
        init(picker, format, calendar == null ? Calendar.getInstance() : calendar, title);
    }

    /**
     @param picker   The picker to be notified when the user sets the time
     @param format   The format specification for the date/time to be shown
     */
    public DateTimePickerDialog(ElementDateTimePicker picker, String format) {
        this(picker, format, null, null, 0);
    }

    /**
     @param picker   The picker to be notified when the user sets the time
     @param format   The format specification for the date/time to be shown
     @param title    The title of the dialog (optional - default R.string.datetime_picker_dialog_title)
     */
    public DateTimePickerDialog(ElementDateTimePicker picker, String format, String title) {
        this(picker, format, title, null, 0);
    }

    /**
     @param picker   The picker to be notified when the user sets the time
     @param format   The format specification for the date/time to be shown
     @param title    The title of the dialog (optional - default R.string.datetime_picker_dialog_title)
     @param calendar The initial calendar to use for date/time values
     */
    public DateTimePickerDialog(ElementDateTimePicker picker, String format, String title, Calendar calendar) {
        this(picker, format, title, calendar, 0);
    }

    private void init(ElementDateTimePicker picker, String format, Calendar calendar, String title) {
        mCalendar = calendar;

        Context context = getContext();

        // A null, empty or whitespace-only title falls back to the string resource.
        if (title != null && title.trim().length() > 0) {
            setTitle(title);
        } else {
            setTitle(R.string.datetime_picker_dialog_title);
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DateFormatAnalyzer formatAnalyzer = new DateFormatAnalyzer(format);

        mInnerView = inflater.inflate(R.layout.datetime_dialog, null);

        setView(mInnerView);

        final DatePicker datePicker = (DatePicker) mInnerView.findViewById(R.id.datePicker1);
        // Passing this as the listener routes each date change into mCalendar through
        // onDateChanged.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this);

        final IEmpiTimePicker timePicker = (IEmpiTimePicker) mInnerView.findViewById(R.id.timePicker1);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        timePicker.setCurrentSecond(calendar.get(Calendar.SECOND));
        // Fields missing from the format are disabled but still show the values seeded above, so
        // those calendar fields keep their initial values.
        timePicker.setHoursEnabled(formatAnalyzer.hasHourOfDay());
        timePicker.setMinutesEnabled(formatAnalyzer.hasMinute());
        timePicker.setSecondsEnabled(formatAnalyzer.hasSecond());

        // The date picker is hidden when the format has no year, month or day. The calendar keeps
        // its initial date in that case.
        boolean hasDate = formatAnalyzer.hasYear() || formatAnalyzer.hasDayOfMonth() || formatAnalyzer.hasMonth();
        datePicker.setVisibility(hasDate ? View.VISIBLE : View.GONE);
        timePicker.setOnEmpiTimeChangedListener(this);

        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
        // Cancel has no handler of its own, so it only closes the dialog.
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (OnClickListener) null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With no listener, OK does nothing beyond the dialog's default close.
        if (mListener == null) {
            return;
        }
        mListener.onDateTimeSet(mCalendar);

    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        // monthOfYear is zero-based, like Calendar.MONTH, so it is stored unchanged. Calendar.DATE
        // is the same field as DAY_OF_MONTH.
        mCalendar.set(Calendar.YEAR, year);
        mCalendar.set(Calendar.MONTH, monthOfYear);
        mCalendar.set(Calendar.DATE, dayOfMonth);
    }

    @Override
    public void onTimeChanged(int hourOfDay, int minute, int second) {
        // HOUR_OF_DAY is the 24-hour field, 0–23.
        mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        mCalendar.set(Calendar.MINUTE, minute);
        mCalendar.set(Calendar.SECOND, second);
    }

}
