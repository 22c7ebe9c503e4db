package com.brivorix.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * A RadioGroup that keeps its own reference to the listener passed to setOnCheckedChangeListener,
 * so callers can read it back through getOnCheckedChangeListener while the framework still
 * receives the same listener.
 */
public class RadioButtonGroup extends RadioGroup {

    private OnCheckedChangeListener listener = null;

    public RadioButtonGroup(Context context) {
        super(context);
    }

    public RadioButtonGroup(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    @Override
    public void setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener onCheckedChangeListener) {
        super.setOnCheckedChangeListener(onCheckedChangeListener);
        listener = onCheckedChangeListener;
    }

    public RadioGroup.OnCheckedChangeListener getOnCheckedChangeListener() {
        return listener;
    }

}
