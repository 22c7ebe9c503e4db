/*
 * Drives the image through one Matrix with ScaleType.MATRIX: fitImage sets the centred fit and
 * resets zoom, pinches post-scale the matrix around the fingers' focus, and one-finger drags
 * post-translate it. zoom tracks the scale relative to the fit. fitImage must therefore run
 * whenever the drawable or the view size changes, since both change what the fitted matrix is.
 */
package com.brivorix.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that shows its image fitted and centred, and lets the user pinch to zoom (from
 * the fitted size up to MAX_ZOOM times it) and drag the zoomed image.
 */
public class ZoomableImageView extends AppCompatImageView {

    private static final float MAX_ZOOM = 5f;

    // Not initialised here: the super constructor may set an image before field initialisers run.
    private Matrix matrix;
    private ScaleGestureDetector scaleDetector;
    /**
     * Scale relative to the fitted image: 1 is the fit, MAX_ZOOM the largest allowed.
     */
    private float zoom = 1f;
    /**
     * Last touch position, kept so each move translates by its distance from the previous event.
     */
    private float lastX, lastY;

    public ZoomableImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is limited so that the total zoom stays between 1 and MAX_ZOOM.
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                // E.g. zoom 4 with a pinch factor of 2 is clamped to 1.25, giving 5; zoom 1.5 with
                // 0.5 is clamped to about 0.667, giving 1 and a refit.
                zoom *= factor;
                if (zoom <= 1f) {
                    // Back at the fitted size: centre the image again after any drag.
                    fitImage();
                } else {
                    matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                    setImageMatrix(matrix);
                }
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * Resets the zoom and fits the whole image, centred, in the view.
     */
    private void fitImage() {
        // Returns early while init has not created the matrix yet.
        if (matrix == null)
            return;
        Drawable drawable = getDrawable();
        zoom = 1f;
        matrix.reset();
        // Before layout, or for a drawable without intrinsic size such as a plain colour, the
        // reset identity matrix is applied instead.
        if (drawable != null && getWidth() > 0 && getHeight() > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event reaches the detector first, so isInProgress below reflects the current
        // pinch.
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Drag only with one finger on a zoomed image; two fingers are the pinch.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && zoom > 1f) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                // Updated even when not dragging, so a drag that starts after a pinch does not
                // jump by the distance moved in the meantime.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Continue the drag from the finger that stays down.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
        }
        // Always consumed, so the view keeps receiving the rest of the gesture.
        return true;
    }
}
