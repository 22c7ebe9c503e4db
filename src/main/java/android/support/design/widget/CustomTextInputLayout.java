/*
 * Extends the material TextInputLayout so its floating hint uses font sizes kept in the default
 * shared preferences. The constructor reads the stored sizes once, and onAttachedToWindow converts
 * them from dp to pixels and hands them to the superclass's hint renderer. Every access to that
 * renderer catches any exception and only prints its stack trace, so a failed lookup leaves the
 * superclass's own sizes in place.
 */
package android.support.design.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.material.internal.CollapsingTextHelper;
import com.google.android.material.textfield.TextInputLayout;
import com.brivorix.R;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * TextInputLayout that takes its floating-hint sizes from shared preferences. It reaches the hint
 * renderer through the private field "collapsingTextHelper", read by name with reflection.
 */
public class CustomTextInputLayout extends TextInputLayout {
    private float inputTextSize;
    private float labelTextSize;
    private float editTextSize;
    private float mainHintTextSize;

    public CustomTextInputLayout(Context context) {
        this(context, null);
    }

    public CustomTextInputLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomTextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // mainHintTextSize and labelTextSize read the same preference key with the same default,
        // so both start with the same value. Values are stored as ints and treated as dp at attach
        // time.
        mainHintTextSize = prefs.getInt(context.getString(R.string.label_font_size), context.getResources().getInteger(R.integer.default_label_font_size));
        inputTextSize = prefs.getInt(context.getString(R.string.input_font_size), context.getResources().getInteger(R.integer.default_input_font_size));
        labelTextSize = prefs.getInt(context.getString(R.string.label_font_size), context.getResources().getInteger(R.integer.default_label_font_size));

    }

    /**
     * Sets the size of the hint while it sits inside the empty field. Any failure, such as the
     * field being absent or null, is printed and otherwise ignored.
     */
    public void setExpandedTextSize(float textSize) {
        try {
            CollapsingTextHelper collapsingTextHelper = (CollapsingTextHelper) FieldUtils.readField(this, "collapsingTextHelper", true);
            collapsingTextHelper.setExpandedTextSize(textSize);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets the size of the hint once it has floated above the field. A value set here before
     * attachment is replaced in onAttachedToWindow.
     */
    public void setCollapsedTextSize(float textSize) {
        try {
            CollapsingTextHelper collapsingTextHelper = (CollapsingTextHelper) FieldUtils.readField(this, "collapsingTextHelper", true);
            collapsingTextHelper.setCollapsedTextSize(textSize);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        boolean setMainHintSize = mainHintTextSize > 0 && child instanceof EditText;
        if (setMainHintSize) {
            EditText editText = (EditText) child;
        }

        super.addView(child, index, params);
    }

    /**
     * Runs on every attach, so the preference sizes are reapplied each time and override earlier
     * calls to the two setters.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        try {
            CollapsingTextHelper collapsingTextHelper = (CollapsingTextHelper) FieldUtils.readField(this, "collapsingTextHelper", true);
            // Converts dp to pixels with the display density, for example 12 dp at density 3.0
            // becomes 36 px. The floating label takes labelTextSize and the in-field hint takes
            // inputTextSize.
            collapsingTextHelper.setCollapsedTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, labelTextSize, getResources().getDisplayMetrics()));
            collapsingTextHelper.setExpandedTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, inputTextSize, getResources().getDisplayMetrics()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public float getMainHintTextSize() {
        return mainHintTextSize;
    }

    /**
     * Must run before an EditText is added; afterwards it throws IllegalStateException and keeps
     * the old value.
     */
    public void setMainHintTextSize(float mainHintTextSize) {
        if (getEditText() != null) {
            throw new IllegalStateException("Hint text size must be set before EditText is added");
        }

        this.mainHintTextSize = mainHintTextSize;
    }
}
