package com.brivorix.eviews;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.utils.EmpiLocationGetter;
import com.brivorix.worldwind.geom.coords.MGRSCoordConverter;

/**
 * Shows live GPS readings and the matching MGRS string. OK reports the last good MGRS to the
 * listener.
 */
public class MGRSDialog extends AlertDialog implements DialogInterface.OnClickListener, LocationListener {

	private static final String TAG = MGRSDialog.class.getSimpleName();
	private MGRSCoordConverter mConverter = new MGRSCoordConverter();
	private String mMGRS = null;
	private EmpiLocationGetter locationGetter = null;
	private boolean mGpsStarted = false;
	private Location mLocation = null;
	private View mInnerView = null;
	private MGRSListener mListener = null;
	private TextView mTVLatitude;
	private TextView mTVLongitude;
	private TextView mTVAccuracy;
	private TextView mTVMGRS;

	public interface MGRSListener { // the callback interface
		public void onMGRSSelected(String mgrs, Location location);
	}

   /**
    * Location updates begin in the constructor, so they are stopped here when the dialog stops.
    */
   @Override
   protected void onStop()
   {
      if (locationGetter != null)
         locationGetter.stopLocating();
      super.onStop();
   }

	public MGRSDialog(ElementMGRS elementMGRS) {
		this(elementMGRS, null, null, 0);
	}

	public MGRSDialog(ElementMGRS elementMGRS, MGRSListener listener) {
		this(elementMGRS, listener, null, 0);
		
	}

	public MGRSDialog(ElementMGRS elementMGRS, MGRSListener listener, String title) {
		this(elementMGRS, listener, title, 0);
	}
	
	/**
	 * Creates a new MGRSDialog with OK/Cancel buttons and starts location updates.
	 * @param elementMGRS the ElementMGRS that spawned this dialog
	 * @param listener Interface of callbacks to be executed when the dialog has completed
	 * @param title Optional title string (currently unused)
	 * @param theme Theme resource passed to the dialog, or 0 for the default
	 */
	public MGRSDialog(ElementMGRS elementMGRS, MGRSListener listener, String title, int theme) {
	        
		// theme 0 selects the default dialog theme.
		super(elementMGRS.getContext(), theme);

		// Only OK is routed to onClick. Cancel has no listener and just dismisses.
		setButton(BUTTON_POSITIVE, getContext().getText(R.string.button_ok), this);
		setButton(BUTTON_NEGATIVE, elementMGRS.getContext().getText(android.R.string.cancel),
				(OnClickListener) null);
		LayoutInflater factory = LayoutInflater.from(elementMGRS.getContext());
		mInnerView = factory.inflate(R.layout.mgrs_dialog, null);
		setView(mInnerView);

		mTVLatitude = (TextView) mInnerView.findViewById(R.id.latitude);
		mTVLongitude = (TextView) mInnerView.findViewById(R.id.longitude);
		mTVAccuracy = (TextView) mInnerView.findViewById(R.id.accuracy);
		mTVMGRS = (TextView) mInnerView.findViewById(R.id.mgrs);	
		
		if(listener != null)
			mListener = listener;

		// Fixes arrive through onLocationChanged on this dialog.
		locationGetter = new EmpiLocationGetter(elementMGRS.getContext(), this);
		locationGetter.startLocating(); // kick off GPS

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Nothing is reported until at least one fix has arrived and its MGRS conversion
		// succeeded.
		if(mListener != null && mGpsStarted && mMGRS != null) {
			mListener.onMGRSSelected(mMGRS, mLocation);
		}
	}

	@Override
	public void onLocationChanged(Location location) {

		// The first fix hides the waiting layout. Later fixes only refresh the values.
		if(!mGpsStarted) {
			mGpsStarted = true;
			mInnerView.findViewById(R.id.waitingLayout).setVisibility(View.GONE);
		}
		
		mLocation = location;

		mTVLatitude.setText(String.valueOf(location.getLatitude()));
		mTVLongitude.setText(String.valueOf(location.getLongitude()));
		
		if(location.hasAccuracy())
		{
			mTVAccuracy.setText(String.valueOf(location.getAccuracy()));
		} else {
			mTVAccuracy.setText("N/A");
		}
		
		// The converter is given radians. Without an accuracy reading, precision 0 is passed.
		long mgrsCheckCode = mConverter.convertGeodeticToMGRS(
							Math.toRadians(location.getLatitude()), 
							Math.toRadians(location.getLongitude()),
							location.hasAccuracy() ? getPrecision(location.getAccuracy()) : 0 );
		
		// A nonzero code clears mMGRS, so OK reports nothing until a later fix converts. The MGRS
		// text keeps its last value.
		if(mgrsCheckCode == 0) { // success
			mMGRS = mConverter.getMGRSString();
			mTVMGRS.setText(mMGRS);
		} else {
			mMGRS = null;
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.e(TAG, "onStatusChanged");
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.e(TAG, "onProviderEnabled");
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.e(TAG, "onProviderDisabled");
	}
	
	/**
	 * Converts the provided accuracy value to a precision value for the MGRS converter.
	 * @param accuracy Accuracy reported in meters
	 * @return Precision value between 1...5
	 */
	private int getPrecision(float accuracy) {
		// Smaller error gives more digits. For example 8 m gives 4, 50 m gives 3 and 2000 m gives
		// 1.
		if(accuracy < 5)
			return 5;
		else if(accuracy <= 10)
			return 4;
		else if(accuracy <= 100)
			return 3;
		else if(accuracy <= 1000)
			return 2;
		else
			return 1;
	}

}
