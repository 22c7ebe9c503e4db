/*
 * Mirrors an element's value as a check box, storing "Yes" when it is checked and "No" when it is
 * unchecked.
 */
package com.brivorix.eviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.brivorix.jsonwrappers.Element;

public class ElementCheckBox extends AppCompatCheckBox implements CompoundButton.OnCheckedChangeListener {

    public static final String VALUE_YES = "Yes";
    public static final String VALUE_NO = "No";

    Element mElement = null;

    public ElementCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ElementCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ElementCheckBox(Context context) {
        super(context);
    }

    public void setElement(Element element) {
        if (element == null) {
            return;
        }

        mElement = element;
        String value = element.getValue();
        // Only a trimmed, case-sensitive "Yes" shows as checked; null, "No", "yes" or any other
        // text shows unchecked.
        setChecked(value != null && value.trim().equals(VALUE_YES));
        // The listener is set after the initial setChecked, so loading a value on the first call
        // writes nothing back to the element.
        setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mElement == null) {
            return;
        }
        mElement.setValue(isChecked ? VALUE_YES : VALUE_NO);
    }

}
