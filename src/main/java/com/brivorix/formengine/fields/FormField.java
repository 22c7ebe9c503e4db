/*
 * Abstract base for the form field views: it holds the Field model, shows its label as the layout
 * hint, and observes the Field so that model changes drive the view. setField must run before
 * getJsonString or installEventListeners, because both read the stored Field. Subclasses supply
 * listener installation and string value access, and the observer callbacks route pushed values,
 * enabled changes and visible changes into setValue, setEnabled and setVisible.
 */
package com.brivorix.formengine.fields;

import android.content.Context;
import android.support.design.widget.CustomTextInputLayout;
import android.util.AttributeSet;
import android.util.Log;

import com.brivorix.formengine.ScriptHandler;
import com.brivorix.jsonwrappers.Field;

public abstract class FormField extends CustomTextInputLayout implements Field.Observer {

    protected static final String TAG = FormField.class.getSimpleName();

    private Field field = null;

    public FormField(Context context) {
        super(context);
    }

    public FormField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;

        setHint(field.getLabel());
    }

    public String getJsonString() {
        return field.getJson().toString();
    }

    /**
     * A listener is installed only when the Field defines its script. A subclass that rejects that
     * event type makes this method throw, and a throwing onBlur install stops the onChange install
     * from running.
     */
    public void installEventListeners(ScriptHandler handler) throws Exception {
        if(field.getOnBlur() != null)
            installOnBlurListener(handler);

        if(field.getOnChange() != null)
            installOnChangeListener(handler);
    }

    public abstract void installOnBlurListener(ScriptHandler handler) throws Exception;
    public abstract void installOnChangeListener(ScriptHandler handler) throws Exception;

    public abstract String getValue() throws Exception;
    public abstract void setValue(String value) throws Exception;

    // Children may be clickable regardless of the parent's state, so the enabled state is
    // applied explicitly to every child.
    @Override
    public void setEnabled(boolean state) {
        for(int index = 0; index < getChildCount(); index++) {
            getChildAt(index).setEnabled(state);
        }
    }

    public void setVisible(boolean state) {
        // GONE rather than INVISIBLE, so a hidden field also gives up its space in the layout.
        int visibility = state ? VISIBLE : GONE;
        super.setVisibility(visibility);
    }

    @Override
    public void onInvalidated() {
    }

    @Override
    public void onValueChanged(String value) {
        try {
            setValue(value);
        }
        catch(Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public void onEnabledChanged(boolean state) {
        setEnabled(state);
    }

    @Override
    public void onVisibleChanged(boolean state) {
        setVisible(state);
    }
}
