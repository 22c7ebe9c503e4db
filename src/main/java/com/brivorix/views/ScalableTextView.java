/*
 * Single-line text view that shrinks its font until the text fits without an ellipsis. Each
 * measure pass starts again from the size the view had when built, so shorter text or a wider view
 * grows back to full size. It then steps down one pixel at a time, measuring again after each
 * step.
 */
package com.brivorix.views;

import android.content.Context;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class ScalableTextView extends AppCompatTextView {

    /**
     * Pixel size read after the superclass has applied any attributes; every measure starts from
     * it.
     */
    private float defaultTextSize = 0;

    public ScalableTextView(Context context) {

        super(context);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
        defaultTextSize = this.getTextSize();

    }

    public ScalableTextView(Context context, AttributeSet attrs) {

        super(context, attrs);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
        defaultTextSize = this.getTextSize();

    }

    public ScalableTextView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
        defaultTextSize = this.getTextSize();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Without this reset a size shrunk for long text would stick after the text got shorter.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Layout layout = this.getLayout();

        if (layout != null) {

            int lineCount = layout.getLineCount();

            if (lineCount > 0) {

                // Only the last line is checked; with single-line set it is the only line.
                int ellipsisCount = layout.getEllipsisCount(lineCount - 1);

                // shrink the text one pixel at a time until the last line is no longer ellipsized,
                // or the text is down to one pixel
                while (ellipsisCount > 0 && this.getTextSize() > 1) {

                    final float textSize = this.getTextSize();
                    this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 1);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    layout = this.getLayout();
                    // A missing layout counts as no ellipsis, which ends the loop.
                    ellipsisCount = layout != null ? layout.getEllipsisCount(lineCount - 1) : 0;
                }
            }
        }
    }


}
