/*
 * Form field type that rejects every FormField operation by throwing an Exception. So
 * installEventListeners fails whenever the Field names an onBlur or onChange script, and a value
 * pushed by the observed Field ends up only as a logged warning in onValueChanged.
 */
package com.brivorix.formengine.fields;

import android.content.Context;
import android.util.AttributeSet;

import com.brivorix.formengine.ScriptHandler;

public class ImageBarField extends FormField {
    public ImageBarField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageBarField(Context context) {
        super(context);
    }

    @Override
    public void installOnBlurListener(ScriptHandler handler) throws Exception {
        throw new Exception("Not yet implemented.");
    }

    @Override
    public void installOnChangeListener(ScriptHandler handler) throws Exception {
        throw new Exception("Not yet implemented.");
    }

    @Override
    public String getValue() throws Exception {
        throw new Exception("Not yet implemented.");
    }

    @Override
    public void setValue(String value) throws Exception {
        throw new Exception("Not yet implemented.");
    }
}
