/*
 * Backs a form field with one checkbox and maps its checked state to the strings "Yes" and "No".
 * Change scripts are the only supported event: installOnChangeListener wraps the checkbox in a
 * listener that sends each toggle to the ScriptHandler, and a blur listener request is rejected
 * with an exception. getValue and setValue read and write the checkbox found under R.id.checkbox.
 */
package com.brivorix.formengine.fields;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.CompoundButton;

import com.brivorix.R;
import com.brivorix.eviews.ElementCheckBox;
import com.brivorix.formengine.EventListener;
import com.brivorix.formengine.ScriptHandler;

public class CheckboxField extends FormField {

    /**
     * Runs the wrapped listener first and then the script's change handler. Handler failures are
     * only logged, so a toggle never throws back into the view.
     */
    private static class OnChangeListener extends EventListener<CompoundButton.OnCheckedChangeListener> implements CompoundButton.OnCheckedChangeListener {
        public OnChangeListener(CompoundButton.OnCheckedChangeListener originalListener, FormField field, ScriptHandler handler) {
            super(originalListener, field, handler);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(originalListener != null) {
                originalListener.onCheckedChanged(buttonView, isChecked);
            }

            try {
                handler.handleOnChange(field);
            }
            catch(Exception e) {
                Log.w(TAG, e);
            }
        }

    }


    public CheckboxField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckboxField(Context context) {
        super(context);
    }

    @Override
    public void installOnBlurListener(ScriptHandler handler) throws Exception {
          throw new Exception("OnBlur listener not valid for this type of field; use OnChange listener instead");
    }

    @Override
    public void installOnChangeListener(ScriptHandler handler) throws Exception {
        ElementCheckBox checkbox = (ElementCheckBox) findViewById(R.id.checkbox);
        // The checkbox must itself implement OnCheckedChangeListener, because it is passed in as
        // the wrapped listener; its own handling therefore runs before the script's.
        OnChangeListener listener = new OnChangeListener(checkbox, this, handler);
        checkbox.setOnCheckedChangeListener(listener);
    }

    @Override
    public String getValue() throws Exception {
        return ((ElementCheckBox) findViewById(R.id.checkbox)).isChecked() ? "Yes" : "No";
    }

    @Override
    public void setValue(String value) throws Exception {
        ElementCheckBox checkbox = (ElementCheckBox) findViewById(R.id.checkbox);
        // Only "Yes" and "No", case-sensitive, change the checkbox; any other text leaves it as it
        // is, and a null value throws a NullPointerException from equals.
        if(value.equals("Yes"))
            checkbox.setChecked(true);
        else if(value.equals("No"))
            checkbox.setChecked(false);
    }
}
