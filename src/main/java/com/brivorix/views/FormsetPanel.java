/*
 * Compound view that inflates the form panel layout into itself and shows selection by swapping
 * the inner panel's border drawable.
 */
package com.brivorix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.brivorix.R;

public class FormsetPanel extends LinearLayout {
    private View panel;

    public FormsetPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutinflater.inflate(R.layout.form_panel, this, true);
        panel = findViewById(R.id.form_panel);
    }


    @Override
    public void setSelected(boolean selected) {
        // super.setSelected is not called, so only the border changes and the view's own selected
        // state stays as it was.
        if(selected)
        {
            panel.setBackgroundResource(R.drawable.form_border_selected);
        }
        else
        {
            panel.setBackgroundResource(R.drawable.form_border_notselected);
        }
    }
}
