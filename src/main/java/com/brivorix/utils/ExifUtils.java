/*
 * Helpers for photo EXIF data. copy moves a fixed set of EXIF attributes from one ExifInterface to
 * another. appendMatrix turns an orientation value into a rotation or mirror on a Matrix, and
 * unOrient applies that matrix to a bitmap, making a new bitmap only when appendMatrix reports
 * that it added a transform.
 */
package com.brivorix.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;

import java.util.ArrayList;

public class ExifUtils
{
    private static final String TAG = ExifUtils.class.getSimpleName();

    public static void copy(ExifInterface source, ExifInterface destination)
    {
        final int sdkVersion = Build.VERSION.SDK_INT;

        // Tag names are gathered by API level: each guarded block adds its tags only on that
        // release or later, and the base set is always added last.
        ArrayList<String> propertyNames = new ArrayList<String>();

        if(sdkVersion >= Build.VERSION_CODES.HONEYCOMB)
        {
            String[] names =
                    {
                            ExifInterface.TAG_APERTURE,
                            ExifInterface.TAG_EXPOSURE_TIME,
                            ExifInterface.TAG_ISO,
                    };

            for(String name : names)
                propertyNames.add(name);
        }

        if(sdkVersion >= Build.VERSION_CODES.GINGERBREAD)
        {
            // appear related to location information
            String[] names =
                    {
                            ExifInterface.TAG_GPS_ALTITUDE,
                            ExifInterface.TAG_GPS_ALTITUDE_REF
                    };

            for(String name : names)
                propertyNames.add(name);
        }

        if(sdkVersion >= Build.VERSION_CODES.FROYO)
        {
            String[] names =
                    {
                            ExifInterface.TAG_FOCAL_LENGTH,
                            ExifInterface.TAG_GPS_DATESTAMP,
                            ExifInterface.TAG_GPS_PROCESSING_METHOD,
                            ExifInterface.TAG_GPS_TIMESTAMP,
                    };

            for(String name : names)
                propertyNames.add(name);
        }

        String[] names =
                {
                        ExifInterface.TAG_DATETIME,
                        ExifInterface.TAG_FLASH,
                        ExifInterface.TAG_GPS_LATITUDE,
                        ExifInterface.TAG_GPS_LATITUDE_REF,
                        ExifInterface.TAG_GPS_LONGITUDE,
                        ExifInterface.TAG_GPS_LONGITUDE_REF,
                        ExifInterface.TAG_MAKE,
                        ExifInterface.TAG_MODEL,
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.TAG_WHITE_BALANCE,
                };

        for(String name : names)
            propertyNames.add(name);

        // Only tags the source actually holds are copied, so destination values for absent tags
        // stay as they were; setAttribute changes the destination in memory only, and the caller
        // must call saveAttributes to write it to the file.
        for(String name : propertyNames)
        {
            if(source.getAttribute(name) != null)
                destination.setAttribute(name, source.getAttribute(name));
        }
    }


// generate a matrix that can be used to unscramble an image based on the exif orientation
// (plain rotations in degrees of 90, 180 and 270 are accepted too)
    public static boolean appendMatrix(int orientation, Matrix matrix)
    {
        switch(orientation)
        {
            // Plain degree values and EXIF orientation codes share one switch; the EXIF codes run
            // from 0 to 8, so they never collide with 90, 180 or 270.
            case 90:
                matrix.postRotate(90);
                return true;
            case 180:
                matrix.postRotate(180);
                return true;
            case 270:
                // Rotating by -90 is the same as turning 270 degrees clockwise.
                matrix.postRotate(-90);
                return true;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1, 1);
                return true;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                return true;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                return true;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(-90);
                return true;
            // postScale comes after postRotate, so the already rotated image is mirrored left to
            // right; transpose is a 90-degree turn followed by that mirror.
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.postRotate(90);
                matrix.postScale(-1, 1);
                return true;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.postRotate(-90);
                matrix.postScale(-1, 1);
                return true;
            // A 180-degree turn followed by a left-right mirror amounts to mirroring top to
            // bottom.
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postRotate(180);
                matrix.postScale(-1, 1);
                return true;
            // False tells the caller that the matrix was left unchanged, which unOrient uses to
            // skip creating a new bitmap.
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_UNDEFINED:
            default:
                return false;
        }
    }


    // correct for image rotation
    public static Bitmap unOrient(Bitmap bitmap, int orientation) throws Exception
    {
        Matrix matrix = new Matrix();

        // With no transform the same bitmap comes back untouched and still belongs to the caller.
        if(!appendMatrix(orientation, matrix))
            return bitmap;

        // The filter flag smooths pixels while transforming; the source is recycled right after,
        // so callers must use only the returned bitmap and never the one they passed in.
        Bitmap modifiedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();
        return modifiedBitmap;
    }
}
