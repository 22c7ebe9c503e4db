/*
 * Abstract FrameLayout base for the time pickers, leaving every IEmpiTimePicker method to
 * subclasses so either implementation can stand in for the other.
 */
package com.brivorix.views.widgets.datetime;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class EmpiTimePicker extends FrameLayout implements IEmpiTimePicker {

    public EmpiTimePicker(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public EmpiTimePicker(Context context) {
        super(context);
    }

}
