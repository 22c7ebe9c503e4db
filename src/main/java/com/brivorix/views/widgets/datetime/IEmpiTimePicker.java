package com.brivorix.views.widgets.datetime;

/**
 * Shared contract for the time pickers; an implementation without seconds may ignore the seconds
 * calls and report 0 for them.
 */
public interface IEmpiTimePicker {

    void setCurrentHour(Integer currentHour);

    void setCurrentMinute(Integer currentMinute);

    void setCurrentSecond(Integer currentSecond);

    void setOnEmpiTimeChangedListener(OnEmpiTimeChangedListener onTimeChangedListener);

    void setHoursEnabled(boolean enabled);

    void setMinutesEnabled(boolean enabled);

    void setSecondsEnabled(boolean enabled);

    /**
     * Callback interface definition to be invoked when the time changes.
     */
    interface OnEmpiTimeChangedListener {

        /**
         * Called when the time has changed.
         * @param hourOfDay the new hour value
         * @param minute the new minute value
         * @param second the new second value
         */
        void onTimeChanged(int hourOfDay, int minute, int second);
    }
}
