/*
 * A time picker built from three NumberPicker wheels for hours, minutes and seconds, inflated from
 * a layout. Every wheel reports to this class, which passes the full current hour, minute and
 * second to one registered listener. The setters move single wheels, and the enabled flags show or
 * hide a wheel's container.
 */
package com.brivorix.views.widgets.datetime;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.brivorix.R;

public class EmpiTimePickerV11 extends EmpiTimePicker implements NumberPicker.OnValueChangeListener {

    private NumberPicker hours = null;
    private NumberPicker minutes = null;
    private NumberPicker seconds = null;
    private TwoDigitFormatter formatter = new TwoDigitFormatter();
    /**
     * A no-op listener used as the default, so onValueChange can call listener before any listener
     * is registered.
     */
    private IEmpiTimePicker.OnEmpiTimeChangedListener dummyListener = new IEmpiTimePicker.OnEmpiTimeChangedListener() {
        @Override
        public void onTimeChanged(int hour, int minute, int second) {
            // Dummy
        }
    };
    private IEmpiTimePicker.OnEmpiTimeChangedListener listener = dummyListener;

    public EmpiTimePickerV11(Context context, AttributeSet attrs) {
        super(context,attrs);
        // Inflating with attachToRoot true adds the layout as this view's children, so the
        // findViewById calls below find the three wheels.
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.empi_time_picker_inner,this,true);
        hours = (NumberPicker)findViewById(R.id.hours);
        // Hours run 0 to 23 in 24-hour form; minutes and seconds run 0 to 59.
        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setFormatter(formatter);
        hours.setOnValueChangedListener(this);
        minutes = (NumberPicker)findViewById(R.id.minutes);
        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setFormatter(formatter);
        minutes.setOnValueChangedListener(this);
        seconds = (NumberPicker)findViewById(R.id.seconds);
        seconds.setMinValue(0);
        seconds.setMaxValue(59);
        seconds.setFormatter(formatter);
        seconds.setOnValueChangedListener(this);
    }

    public EmpiTimePickerV11(Context context) {
        this(context,null);
    }

    @Override
    public void setCurrentHour(Integer hour) {
        hours.setValue(hour);
    }

    @Override
    public void setCurrentMinute(Integer minute) {
        minutes.setValue(minute);
    }

    @Override
    public void setCurrentSecond(Integer second) {
        seconds.setValue(second);
    }

    @Override
    public void setOnEmpiTimeChangedListener(IEmpiTimePicker.OnEmpiTimeChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
        // All three wheels are read, not just the one that moved. Example: when minutes turn from
        // 4 to 5 at 13:04:30, the listener gets 13, 5, 30.
        listener.onTimeChanged(hours.getValue(),minutes.getValue(),seconds.getValue());
    }

    @Override
    public void setHoursEnabled(boolean enabled) {
        View view = findViewById(R.id.hoursLayout);
        // GONE hides the wheel's container and frees its space, yet the hidden wheel's value is
        // still reported in every change callback.
        view.setVisibility(enabled?View.VISIBLE:View.GONE);
    }

    @Override
    public void setMinutesEnabled(boolean enabled) {
        View view = findViewById(R.id.minutesLayout);
        view.setVisibility(enabled?View.VISIBLE:View.GONE);
    }

    @Override
    public void setSecondsEnabled(boolean enabled) {
        View view = findViewById(R.id.secondsLayout);
        view.setVisibility(enabled?View.VISIBLE:View.GONE);
    }

    private final class TwoDigitFormatter implements NumberPicker.Formatter {

        @Override
        public String format(int value) {
            // Pads single digits, so 7 shows as 07 while 23 stays 23.
            return String.format("%02d",value);
        }
    }
}
