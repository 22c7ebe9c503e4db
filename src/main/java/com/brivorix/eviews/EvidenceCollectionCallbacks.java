package com.brivorix.eviews;

/**
 * Interface to respond to evidence collection requests from the views.
 */
public interface EvidenceCollectionCallbacks {
	void onNewPhotoRequested(ImageEvidenceView view, String fileName);
	void onGalleryPhotoRequested(ImageEvidenceView view);
	void onMapsRequested(ImageEvidenceView view, String path);
	/**
	 * Latitude and longitude are boxed so a missing position can be passed as null.
	 */
	void onEaselDiagramRequested(ImageEvidenceView view, byte[] data, Double lat, Double lon);
}
