/*
 * Abstract LinearLayout base that keeps the casebook, element and digital evidence a subclass
 * works on, and hands user requests for maps, new photos, gallery photos and diagrams to an
 * EvidenceCollectionCallbacks listener. A host registers its listener with registerCallbacks and
 * clears it with unregisterCallbacks. Before registration and after clearing, getCallbacks returns
 * a do-nothing implementation, so subclasses can call it without a null check. Evidence is stored
 * with setEvidence and written out through saveEvidence.
 */
package com.brivorix.eviews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import com.brivorix.jsonwrappers.Casebook;
import com.brivorix.jsonwrappers.DigitalEvidence;
import com.brivorix.jsonwrappers.Element;

/* Provides supporting infrastructure for image gathering */
public abstract class ImageEvidenceView extends LinearLayout 
{	
	private static final String TAG = ImageEvidenceView.class.getSimpleName();
	
	private Casebook casebook = null;       
	private Element element = null;        
	private DigitalEvidence evidence = null;

	/**
	 * Every method here returns at once, so a request raised while no listener is registered is
	 * dropped.
	 */
	private EvidenceCollectionCallbacks dummyCallbacks = new EvidenceCollectionCallbacks() {
	    @Override
	    public void onMapsRequested(ImageEvidenceView caller, String path) {
	        return;
	    }

	    @Override
	    public void onNewPhotoRequested(ImageEvidenceView caller, String fileName) {
	        return;
	    }

	    @Override
	    public void onGalleryPhotoRequested(ImageEvidenceView caller) {
	        return;
	    }

	    @Override
	    public void onEaselDiagramRequested(ImageEvidenceView caller, byte[] mapSnapshot, Double lat, Double lon) {
	        return;
	    }
	};
	
	// Callers will be informed of user actions through this API interface
	// By default use the dummy callbacks until we are registered
	private EvidenceCollectionCallbacks callbacks = dummyCallbacks;

	public ImageEvidenceView(Context context) {
	    super(context);
	}

	public ImageEvidenceView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	
	public void registerCallbacks(EvidenceCollectionCallbacks caller) {
	    callbacks = caller;
	}

	public void unregisterCallbacks() {
	    callbacks = dummyCallbacks;
	}
	
	public EvidenceCollectionCallbacks getCallbacks() {
	    return callbacks;
	}
	
	/**
	 * Sets casebook and element together; the one-argument overload below replaces only the
	 * element and keeps the current casebook.
	 */
	public void setElement(Casebook caseBook, Element element) {
		this.casebook = caseBook;
		this.element = element;
	}

	public Casebook getCasebook() {
		return casebook;
	}

	public Element getElement() {
		return element;
	}

	public void setElement(Element element) {
		this.element = element;
	}

	public DigitalEvidence getEvidence() {
		return evidence;
	}

	public void setEvidence(DigitalEvidence evidence) {
		this.evidence = evidence;
	}

	/**
	 * Needs setEvidence first; with no evidence it logs an error and returns without saving.
	 */
	public void saveEvidence() {
		if (evidence == null) {
			Log.e("evidence", "no evidence to save");
			return;
		}
		evidence.save();
	}
}
