/*
 * A FrameLayout subclass that forwards the three standard view constructors and adds no measuring,
 * layout or drawing of its own, so it arranges children exactly like FrameLayout.
 */
package com.brivorix.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquaredFrameLayout extends FrameLayout {

    private static final String TAG = SquaredFrameLayout.class.getSimpleName();

    public SquaredFrameLayout(Context context) {
        super(context);
    }

    public SquaredFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquaredFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
