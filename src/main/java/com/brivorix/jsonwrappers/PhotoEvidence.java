/*
 * Wraps a photo evidence item whose "data" holds the image path, and turns that file into a bitmap
 * bounded by "max_photo_resolution". getImage reads the file twice: once for its size only, then
 * at a power-of-two sample size, finishing with an exact rescale. The EXIF orientation is read
 * separately, leaving rotation to the caller, and the annotation crop rectangle is written
 * straight into the evidence JSON.
 */
package com.brivorix.jsonwrappers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;

/**
 * Photo evidence: "data" points at the image file, which save copies under images/. The image is
 * decoded no larger than the evidence's "max_photo_resolution" (longest side in pixels; 0 means
 * no limit), and the crop rectangle chosen for annotation is kept under "acl", "act", "acr" and
 * "acb".
 */
public class PhotoEvidence extends DigitalEvidence {
	private static final String TAG = PhotoEvidence.class.getSimpleName();

	public PhotoEvidence(Casebook casebook) {
		super(casebook);
	}

	public PhotoEvidence(String filename) throws IOException, JSONException {
		super(filename);
	}

	/**
	 * Called from the DigitalEvidence constructor, so it must not read instance fields.
	 */
	@Override
	public int getType() {
		return TYPE_PHOTO;
	}

	/**
	 * Points the evidence at the photo file; the next save copies it under the images folder.
	 */
	public void setPhoto(String path) {
		setData(path);
	}

	public String getPhotoPath() {
		return getData();
	}

	/**
	 * @return the decoded photo, scaled down to max_photo_resolution, or null when there is no
	 *         photo or it cannot be decoded
	 */
	public Bitmap getImage() {
		String path = getPhotoPath();
		if (path.length() == 0)
			return null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only decode: no pixels are allocated and decodeFile returns null, but outWidth
		// and outHeight are filled in, or left non-positive when the file is not a readable image.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;

		int maxResolution = getJSONObject().optInt("max_photo_resolution");
		int longest = Math.max(options.outWidth, options.outHeight);

		// Sub-sampling in powers of two keeps memory low; the exact size is set afterwards.
		int sampleSize = 1;
		if (maxResolution > 0) {
			// Doubles while the halved size still reaches the limit; e.g. longest 4000, limit
			// 1000: 2000 and 1000 both qualify, 500 does not, so sampleSize is 4 and the decode is
			// about 1000 pixels.
			while (longest / (sampleSize * 2) >= maxResolution)
				sampleSize *= 2;
		}

		// Fresh options, because the first decode left inJustDecodeBounds set.
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null)
			return null;

		longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
		// Finishes what sub-sampling cannot: longest 3000 with limit 1000 decodes at sampleSize 2
		// to 1500, then scales by 0.667 to 1000; Math.max keeps a very thin image at least 1 pixel
		// wide.
		if (maxResolution > 0 && longest > maxResolution) {
			float scale = (float) maxResolution / longest;
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
					Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
			// createScaledBitmap can return the same bitmap, which must not be recycled.
			if (scaled != bitmap)
				bitmap.recycle();
			bitmap = scaled;
		}
		return bitmap;
	}

	/**
	 * @return the EXIF orientation of the photo file, ORIENTATION_NORMAL when it cannot be read
	 */
	public int getExifOrientation() {
		try {
			ExifInterface exif = new ExifInterface(getPhotoPath());
			return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
			Log.e(TAG, "Unable to read the EXIF orientation", e);
			return ExifInterface.ORIENTATION_NORMAL;
		}
	}

	public void setAnnotationCropRect(Rect rect) throws JSONException {
		getJSONObject().put("acl", rect.left);
		getJSONObject().put("act", rect.top);
		getJSONObject().put("acr", rect.right);
		getJSONObject().put("acb", rect.bottom);
	}
}
