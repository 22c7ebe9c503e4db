/*
 * An ImageView that shows a bitmap scaled to fit a target box and turned upright. setThumbNail
 * maps the orientation to a rotation angle, an optional horizontal mirror and a flag for swapping
 * the box sides. It builds one Matrix from those and renders a new bitmap through it.
 */
package com.brivorix.views.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ThumbNail extends AppCompatImageView {

    private static final String TAG = ThumbNail.class.getSimpleName();

    public ThumbNail(Context context) {
        super(context);
    }

    public ThumbNail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThumbNail(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setThumbNail(Bitmap bitmap, float width, float height) {
        setThumbNail(bitmap,width,height,0);
    }

    // orientation is either an EXIF orientation value or a rotation in degrees
    public void setThumbNail(Bitmap bitmap, float width, float height, int orientation) {
        // A width or height of zero or less means the bitmap's own size on that axis, so without a
        // box the image is only rotated or mirrored.
        if (width <= 0)
            width = bitmap.getWidth();
        if (height <= 0)
            height = bitmap.getHeight();
        int angle = 0;
        float xScale = 1;
        float yScale = 1;
        boolean swap = false;
        // Plain degrees 90, 180 and 270 share cases with the matching EXIF rotate codes, and the
        // EXIF mirror codes add xScale -1; any other value, including 0 and the EXIF normal code,
        // leaves the image untouched.
        switch ( orientation ) {
            case 90:
            case ExifInterface.ORIENTATION_ROTATE_90:
                angle = 90;
                swap = true;
                break;
            case 180:
            case ExifInterface.ORIENTATION_ROTATE_180:
                angle = 180;
                break;
            case 270:
            case ExifInterface.ORIENTATION_ROTATE_270:
                angle = -90;
                swap = true;
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                xScale = -1;
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                angle = 180;
                xScale = -1;
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                angle = 90;
                xScale = -1;
                swap = true;
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                angle = -90;
                xScale = -1;
                swap = true;
                break;
            default:
        }
        // Quarter turns are fitted against the swapped box, so the result fits the original box
        // after rotating. Example: a 400x300 bitmap with box 100x50 and orientation 90 is fitted
        // into 50x100 at scale 0.125, giving 50x37.5, which the rotation turns into 37.5x50.
        if ( swap ) {
            float t = height;
            height = width;
            width = t;
        }
        Matrix matrix = new Matrix();
        RectF src = new RectF(0,0,bitmap.getWidth(),bitmap.getHeight());
        RectF dst = new RectF(0,0,width,height);
        // CENTER keeps the aspect ratio and scales by the smaller of the two side ratios.
        matrix.setRectToRect(src,dst, Matrix.ScaleToFit.CENTER);
        if ( angle != 0 )
            matrix.postRotate(angle);
        if ( xScale == -1 || yScale == -1 ) {
            matrix.postScale(xScale,yScale);
        }
        // The matrix is applied with filtering enabled, which smooths the scaled pixels.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        setImageBitmap(bitmap);
    }
}
