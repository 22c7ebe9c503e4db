/*
 * Form field that wraps a single text input under R.id.input, with the input's plain text as its
 * value. Scripts are notified on blur: installOnBlurListener wraps whatever focus listener the
 * input already has, so earlier focus handling keeps running, and it calls the ScriptHandler when
 * focus leaves the input. Change listeners are rejected with an exception.
 */
package com.brivorix.formengine.fields;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;
import com.brivorix.R;
import com.brivorix.formengine.EventListener;
import com.brivorix.formengine.ScriptHandler;

public class InputField extends FormField {

    /**
     * Calls the previous focus listener on every focus change, whether focus is gained or lost,
     * and runs the blur script only when focus is lost. Script errors are logged rather than
     * thrown.
     */
    private static class OnBlurListener extends EventListener<View.OnFocusChangeListener> implements View.OnFocusChangeListener {
        public OnBlurListener(View.OnFocusChangeListener originalListener, FormField field, ScriptHandler handler) {
            super(originalListener, field, handler);
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if(originalListener != null) {
                originalListener.onFocusChange(view, hasFocus);
            }

            if(!hasFocus) {
                try {
                    handler.handleOnBlur(field);
                }
                catch(Exception e) {
                    Log.w(TAG, e);
                }
            }
        }

    }

    public InputField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InputField(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void installOnBlurListener(ScriptHandler handler) throws Exception {
        final TextInputEditText input = (TextInputEditText) findViewById(R.id.input);

        // The current listener is captured before it is replaced. Installing twice therefore wraps
        // the second listener around the first, and the blur script then runs twice for each blur.
        View.OnFocusChangeListener originalListener = input.getOnFocusChangeListener();

        OnBlurListener listener = new OnBlurListener(originalListener, this, handler);
        input.setOnFocusChangeListener(listener);
    }

    @Override
    public void installOnChangeListener(ScriptHandler handler) throws Exception {
        throw new Exception("OnChange listener not valid for this type of field; use OnBlur listener instead");
    }

    @Override
    public String getValue() throws Exception {
        TextInputEditText input = (TextInputEditText) findViewById(R.id.input);
        return input.getText().toString();
    }

    @Override
    public void setValue(String value) throws Exception {
        TextInputEditText input = (TextInputEditText) findViewById(R.id.input);
        input.setText(value);
    }
}
