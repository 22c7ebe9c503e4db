/*
 * Image element whose picture comes from a map snapshot instead of the camera or gallery.
 * Requesting a map reserves a file path in the album directory and passes it to the host's
 * onMapsRequested. When the snapshot finishes, onSnapshotCompleted stores the photo from that path
 * through the parent's setPhotoPath. Deleting here happens at once, without the parent's
 * confirmation dialog.
 */
package com.brivorix.eviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.brivorix.R;
import com.brivorix.Utilities;
import com.brivorix.jsonwrappers.PhotoEvidence;

import java.io.File;

public class GeoMapElementLayout extends ImageElementLayout {
	private String mPendingImagePath = null;

	@Override
	protected void init(){
		// This init runs twice per construction, once from the parent constructor and once from
		// this class's own. Clearing the views first keeps only one inflated layout.
		removeAllViews();

		mLayout = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.element_geomap,this,false);
		addView(mLayout,FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);

		// add onClick listeners to each button
		mLayout.findViewById(R.id.getGeoMap).setOnClickListener(this);
		mLayout.findViewById(R.id.deleteImage).setOnClickListener(this);
		mLayout.findViewById(R.id.image).setOnClickListener(this);
		mLayout.findViewById(R.id.cropImage).setOnClickListener(this);

	}

	@Override
	public void onClick(View v){
		final int id = v.getId();

		if (id == R.id.getGeoMap) {
			// The path is the album directory plus "mapphoto_" and the current time in
			// milliseconds; it is kept so that onSnapshotCompleted saves the photo from it.
			mPendingImagePath = Utilities.getAlbumDirectory() + File.separator + "mapphoto_" + System.currentTimeMillis();
			getCallbacks().onMapsRequested(this, mPendingImagePath);

		} else if (id == R.id.deleteImage || id == R.id.btnDeleteImage) {
			if (getElement()==null)return;
			hidePopupImage();
			if(getElement().isAttachmentElement()){
				getEvidence().deleteData();
				getEvidence().save();
			}else{
				getElement().deleteValue();
				// as in the parent, a cloned element gets new evidence and is no longer a clone
				if (getElement().isClone()) {
					setEvidence(new PhotoEvidence(getCasebook()));
					getElement().setIsClone(false);
				}
			}
			toggleImageView();

		} else if (id == R.id.image) {
			showPopupImage();

		} else if (id == R.id.btnClose) {
			hidePopupImage();
		}
	}

	/**
	 * mPendingImagePath is null until getGeoMap has been clicked.
	 */
	public void onSnapshotCompleted(String imagePath) {
		// use the path chosen when the map was requested
        setPhotoPath(mPendingImagePath);
    }

	public GeoMapElementLayout(Context context) {
		super(context);
		init();
	}

	public GeoMapElementLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
}
