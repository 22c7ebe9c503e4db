/*
 * Shows and edits the photo attached to one casebook element. setElement treats the element's
 * stored value as the key of a PhotoEvidence, and creates an empty one when the value is blank or
 * loading fails. toggleImageView then switches between the no-image buttons and a thumbnail.
 * Button clicks ask the host, through getCallbacks, for a camera photo or a gallery pick. The host
 * hands the result back through setPhotoPath or setImage, which save the evidence and point the
 * element at it. Tapping the thumbnail opens a full-screen dialog with a zoomable copy, from which
 * the image can be closed or deleted after confirmation.
 */
package com.brivorix.eviews;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.brivorix.R;
import com.brivorix.jsonwrappers.Casebook;
import com.brivorix.jsonwrappers.Element;
import com.brivorix.jsonwrappers.PhotoEvidence;
import com.brivorix.utils.ExifUtils;
import com.brivorix.views.ZoomableImageView;
import com.brivorix.views.widgets.ThumbNail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;

/**
 * Represents an image element in a casebook
 */
public class  ImageElementLayout extends ImageEvidenceView implements View.OnClickListener {

	private static final String TAG=ImageElementLayout.class.getSimpleName();

	/**
	 * Root of the inflated layout; every view lookup in this class and its subclasses goes through
	 * it, so init must set it before setElement or toggleImageView run.
	 */
	protected FrameLayout mLayout=null;
	/**
	 * Full-screen popup; it is null whenever hidePopupImage has closed it.
	 */
	private Dialog mDialog;
	/**
	 * Web view taken from the popup, looked up again each time the popup is filled.
	 */
	private WebView wv;

	public ImageElementLayout(Context context) {
		super(context);
		// init can be overridden, so a subclass's init runs here before the subclass's own field
		// initialisers.
		init();
	}

	public ImageElementLayout(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}

	/**
	 * Sets the crop rectangle for this view (and updates the underlying evidence)
	 * @param rect the crop rectangle
	 */
	public void setCropRect(Rect rect){
		// The cast expects the evidence set by setElement to be a PhotoEvidence; a JSON failure is
		// logged and not thrown.
		try {
			((PhotoEvidence)getEvidence()).setAnnotationCropRect(rect);
		} catch (JSONException e) {
			Log.e(TAG, "Unable to set the crop rectangle", e);
		}
	}

	/**
	 * Order matters: the photo is stored, then saveEvidence runs, then the element reads the file
	 * name and guid from the saved evidence, and only then is the view redrawn.
	 */
	public void setPhotoPath(String path) {
		((PhotoEvidence)getEvidence()).setPhoto(path);

		// save evidence and get new evidence data
		saveEvidence();

		// point the casebook element at the saved evidence's file name and guid
		getElement().setValue(getEvidence().getFileName());
		getElement().setGuid(getEvidence().getGuid());

		toggleImageView();
	}

	@Override
	public void setElement(Casebook casebook, Element element){
		super.setElement(casebook, element);

		PhotoEvidence photo = null;

		// Any non-blank value is used as the key; if the PhotoEvidence constructor throws, a new
		// empty evidence takes its place, so the view always has evidence.
		final String guid = element.getValue();
		// check for serialized data
		if (guid == null || guid.trim().length()==0) {
			// no stored data... create a new holder photo
			photo = new PhotoEvidence(casebook);
		} else { // found guid to use
				try {
					photo = new PhotoEvidence(guid);
				} catch (Exception e) {
					// create new evidence object, just in case
					photo = new PhotoEvidence(casebook);
					e.printStackTrace();
				}

		}

		// set the evidence
		setEvidence(photo);
		toggleImageView();
	}
	/**
	 * Handles decision to show or hide take picture/open gallery buttons
	 */
	protected void toggleImageView(){
		// The view starts in the no-image state and switches to the thumbnail only after every
		// check passes: a non-blank element value, non-blank evidence data and a bitmap that
		// decodes.
		String guid = getElement().getValue();

		mLayout.findViewById(R.id.imageLayout).setVisibility(GONE);
		mLayout.findViewById(R.id.noImageLayout).setVisibility(VISIBLE);

		if(guid == null || guid.trim().length()==0)return;

		String filename =getEvidence().getData();
		if (filename == null || filename.trim().length()==0){
			return;
		}

		Bitmap image = ((PhotoEvidence)getEvidence()).getImage();
		// Evidence data that yields no bitmap is deleted from the evidence, and the no-image
		// buttons stay shown.
		if (image == null) {
			getEvidence().deleteData();
			return;
		}

		mLayout.findViewById(R.id.imageLayout).setVisibility(VISIBLE);
		mLayout.findViewById(R.id.noImageLayout).setVisibility(GONE);

		try{
			// Orientation comes from the photo file's EXIF data, defaulting to normal when the tag
			// is missing. If the file cannot be read, the IOException is logged, but the image
			// layout has already been made visible.
			final ExifInterface exif = new ExifInterface(((PhotoEvidence)getEvidence()).getPhotoPath());
			final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			// set the new thumbnail to the available size, falling back to 300px wide
			int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
					height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
			// Before the first layout pass the measured width is 0, so with no padding it falls
			// back to 300. Height is passed unchanged and may be 0 or less.
			if (width <= 0) {
				width = 300;
			}

			ThumbNail thumb = (ThumbNail) mLayout.findViewById(R.id.image);
			thumb.setThumbNail(image, width, height, orientation);
		}catch(IOException e){
			Log.e(TAG, "toggleImageView Error",e);
			e.printStackTrace();
		}
	}

	protected void init(){
		// Clearing first lets init run more than once, as it does for subclasses whose
		// constructors call it again, without stacking layouts.
		removeAllViews();

		mLayout = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.element_image,this,false);
		addView(mLayout,FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);

		// add onClick listeners to each button
		mLayout.findViewById(R.id.takePicture).setOnClickListener(this);
		mLayout.findViewById(R.id.openGallery).setOnClickListener(this);
		mLayout.findViewById(R.id.deleteImage).setOnClickListener(this);
		mLayout.findViewById(R.id.image).setOnClickListener(this);
		mLayout.findViewById(R.id.cropImage).setOnClickListener(this);
		mLayout.findViewById(R.id.fullScreenImage).setOnClickListener(this);

	}

	@Override
	public void onClick(View v){
		final int id = v.getId();

		if (id == R.id.takePicture) {
			// The file name is a stem with the current time in milliseconds, so each request gets
			// a new name.
			getCallbacks().onNewPhotoRequested(this, "photo_" + System.currentTimeMillis());

		} else if (id == R.id.openGallery) {
			getCallbacks().onGalleryPhotoRequested(this);

		} else if (id == R.id.deleteImage) {
			// With no element bound there is nothing to delete, and no dialog is shown.
			if (getElement()==null)return;

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext(),R.style.MyAlertDialogTheme);
			alertDialog.setTitle("Delete Image?");
			alertDialog.setMessage("Are you sure want to delete this image?");
			alertDialog.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Attachment elements keep their link; only their evidence data is cleared and
					// saved. Other elements lose their value, and a cloned one also gets new
					// evidence for the casebook and stops being a clone.
					if(getElement().isAttachmentElement()){
						getEvidence().deleteData();
						getEvidence().save();
					}else{
						getElement().deleteValue();
						if (getElement().isClone()) {
							setEvidence(new PhotoEvidence(getCasebook()));
							getElement().setIsClone(false);
						}
					}
					toggleImageView();
				}
			});
			alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog.show();

		} else if (id == R.id.btnDeleteImage) {
			if (getElement()==null)return;

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext(),R.style.MyAlertDialogTheme);
			alertDialog.setTitle("Delete Image?");
			alertDialog.setMessage("Are you sure want to delete this image?");
			alertDialog.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					hidePopupImage();
					if(getElement().isAttachmentElement()){
						getEvidence().deleteData();
						getEvidence().save();
					}else{
						getElement().deleteValue();
						if (getElement().isClone()) {
							setEvidence(new PhotoEvidence(getCasebook()));
							getElement().setIsClone(false);
						}
					}
					toggleImageView();
				}
			});
			alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog.show();

		} else if (id == R.id.image) {
			showPopupImage();

		} else if (id == R.id.fullScreenImage) {
			showPopupImage();

		} else if (id == R.id.btnClose) {
			hidePopupImage();
		}
	}

	public void showPopupImage(){

		// An open dialog is reused, otherwise a new one is created; its content view is set again
		// on each call.
		if(mDialog == null){
			mDialog = new Dialog(mLayout.getContext(),android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		}

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(mDialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;

		mDialog.setTitle(null);
		mDialog.setContentView(R.layout.large_image_popup);

		View view = mDialog.getWindow().getDecorView();
		// Both popup buttons are handled by this view's onClick, in its btnClose and
		// btnDeleteImage branches.
		view.findViewById(R.id.btnClose).setOnClickListener(this);
		view.findViewById(R.id.btnDeleteImage).setOnClickListener(this);

		mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		mDialog.show();

		showCompatibilityImage();
	}

	public void hidePopupImage(){
		if(mDialog!=null){
			// Clearing mDialog makes the next showPopupImage build a new dialog.
			mDialog.hide();
			mDialog.dismiss();
			mDialog=null;
		}
	}

	protected void showCompatibilityImage() {
		// show the image in the zoomable view and hide the web view
		ZoomableImageView img = (ZoomableImageView)mDialog.findViewById(R.id.largeImage);
		img.setVisibility(VISIBLE); 
		wv = (WebView)mDialog.findViewById(R.id.webViewPopup);
		wv.setVisibility(GONE);
		
		Bitmap imgBitmap = ((PhotoEvidence)getEvidence()).getImage();
		img.setImageBitmap(imgBitmap);
		
	}

	/**
	 * Rotates the bitmap by its EXIF orientation, encodes it as JPEG at quality 80 and then as
	 * Base64. It loads the result into the web view once a layout pass has given the view a size.
	 */
	private void setWebViewImage() {

		wv = (WebView)mDialog.findViewById(R.id.webViewPopup);
		if(wv==null)return;
		wv.getSettings().setBuiltInZoomControls(true);

		final PhotoEvidence p = (PhotoEvidence)getEvidence();
		Bitmap b = p.getImage();
		final int imageOrientation = p.getExifOrientation();

		Matrix matrix = new Matrix();
		ExifUtils.appendMatrix(imageOrientation, matrix);
		b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);

	      ByteArrayOutputStream outstr = new ByteArrayOutputStream();
	      b.compress(Bitmap.CompressFormat.JPEG, 80, outstr);
		  final String imageBase64 = Base64.encodeToString(outstr.toByteArray(), Base64.DEFAULT);

			wv.getSettings().setSupportZoom(true);
			final int imageWidth = b.getWidth();
			final int imageHeight = b.getHeight();

			// A global layout listener is called on every layout pass, so scaling and loading
			// happen again each time.
			wv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

				@Override
				public void onGlobalLayout() {
					setWebViewScaling(imageWidth, imageHeight);
					wv.loadData(imageBase64,"image/png","base64");
				}

			});

	}

	/**
	 * Sets the initial zoom, in percent, to the smaller of the height and width ratios so the
	 * whole image fits. Example: a 1000×800 view and a 2000×1000 image give h=80 and w=50, so the
	 * scale is 50. Returns false while the view has no measured size.
	 */
	private boolean setWebViewScaling(int imageWidth, int imageHeight) {
		if(wv==null || wv.getMeasuredHeight()==0 || wv.getMeasuredWidth()==0) return false;
		int h = (int)((100d*wv.getMeasuredHeight())/imageHeight);
		int w = (int)((100d*wv.getMeasuredWidth())/imageWidth);
		final int scale = (w<h ? w : h);			   			

		Log.d(TAG,"scale w = "+w+" scaleH="+h);
	    wv.setInitialScale(scale);
	    return true;
	}

	/**
	 * Retrieve a filename from the given image selection intent
     * @return the recovered filename for the photo
     */
	public String setImage(final Intent data,ContentResolver cr){

		// Reads the file path from the MediaStore DATA column for the picked URI; if there is no
		// row, no photo is set and null is returned.
		final Uri selectedImage = data.getData();
		final String[] filePathColumn = {MediaStore.Images.Media.DATA};

		// query the selected image
		Cursor cursor = cr.query(selectedImage,filePathColumn,null,null,null);
		String filePath = null;
		if (cursor.moveToFirst()) {
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			filePath = cursor.getString(columnIndex);

			// set the path of the photo
			setPhotoPath(filePath);
		}
		cursor.close();

        return filePath;
	}

}
