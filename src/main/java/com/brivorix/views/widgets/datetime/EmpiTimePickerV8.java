/*
 * Adapts the framework TimePicker to IEmpiTimePicker in 24-hour mode. It sets hours and minutes on
 * the inner picker and forwards that picker's changes to the registered listener with seconds
 * fixed at 0. The seconds setter and the three enabled setters have no effect.
 */
package com.brivorix.views.widgets.datetime;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TimePicker;

public class EmpiTimePickerV8 extends EmpiTimePicker implements TimePicker.OnTimeChangedListener {

    private static final String TAG = EmpiTimePickerV8.class.getSimpleName();

    private TimePicker timePicker = null;
    private IEmpiTimePicker.OnEmpiTimeChangedListener dummyListener = new IEmpiTimePicker.OnEmpiTimeChangedListener() {
        @Override
        public void onTimeChanged(int hour, int minute, int second) {
            // Dummy
        }
    };
    private IEmpiTimePicker.OnEmpiTimeChangedListener listener = dummyListener;

    public EmpiTimePickerV8(Context context, AttributeSet attrs) {
        super(context,attrs);
        // The inner picker is built with this view's attributes as well, so XML attributes given
        // to this view also reach it.
        timePicker = new TimePicker(context,attrs);
        addView(timePicker,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        timePicker.setIs24HourView(true);
        timePicker.setOnTimeChangedListener(this);
    }

    public EmpiTimePickerV8(Context context) {
        this(context,null);
    }

    @Override
    public void setCurrentHour(Integer hour) {
        timePicker.setCurrentHour(hour);
    }

    @Override
    public void setCurrentMinute(Integer minute) {
        timePicker.setCurrentMinute(minute);
    }

    @Override
    public void setCurrentSecond(Integer second) {
        // Dummy
    }

    @Override
    public void setHoursEnabled(boolean enabled) {
    }

    @Override
    public void setMinutesEnabled(boolean enabled) {
    }

    @Override
    public void setSecondsEnabled(boolean enabled) {
        // Dummy
    }

    @Override
    public void setOnEmpiTimeChangedListener(IEmpiTimePicker.OnEmpiTimeChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // The inner picker has no seconds, so picking 14:05 reports 14, 5, 0.
        listener.onTimeChanged(hourOfDay,minute,0);
    }
}
