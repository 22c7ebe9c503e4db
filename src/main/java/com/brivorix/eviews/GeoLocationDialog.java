/*
 * Shows a dialog with the device's latitude, longitude and accuracy, and hands the last shown
 * Location to a listener when OK is pressed. The constructor fills the fields from the network
 * provider's last known fix. It then registers this dialog for updates from whichever of the GPS
 * and network providers are enabled. Each later fix through onLocationChanged overwrites mLocation
 * and the text. onStop unregisters from the location service, which ends the updates when the
 * dialog closes. If neither provider is enabled, the dialog dismisses itself and shows a warning
 * dialog instead.
 */
package com.brivorix.eviews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brivorix.R;

/**
 * Dialog for choosing the geoLocation for an element via the GPS
 */
public class GeoLocationDialog extends AlertDialog implements DialogInterface.OnClickListener, LocationListener {

	private static final String TAG = GeoLocationDialog.class.getSimpleName();

	/** Interface for location selection callbacks */
	public interface GeoLocationListener {
		/** The geo location was selected */
		void onGeoLocationSelected(Location selected);
	}

	/**
	 * True once updates have been requested from at least one provider; onStop calls removeUpdates
	 * only when it is set.
	 */
	private boolean mUpdating = false;
	/**
	 * Set by the first fix, which hides the waiting layout; later fixes skip that step.
	 */
	private boolean mGpsStarted = false;

	/**
	 * The Location reported to the listener on OK; it stays null until the last-known lookup or a
	 * fix supplies one.
	 */
	private Location mLocation = null;
	LocationManager locManager;
	private TextView mTVLatitude;
	private TextView mTVLongitude;
	private TextView mTVAccuracy;
	private View mInnerView = null;
	private boolean gps_enabled=false;
	private boolean network_enabled=false;

	private GeoLocationListener mListener = null;

	/**
	 * Default constructor
	 * @param context the calling context
	 */
	public GeoLocationDialog(Context context) {
		this(context,null);
	}

	/**
	 * Constructor to listen for callbacks
	 * @param context the calling context
	 */
	public GeoLocationDialog(Context context, GeoLocationListener listener) {
		this(context,listener,0);
	}

	/**
	 * Constructor with theme
	 * @param context the calling context
	 * @param theme the style to apply to this dialog
	 */
	public GeoLocationDialog(Context context, GeoLocationListener listener, int theme){
		super(context,theme);

		this.setButton(BUTTON_POSITIVE, getContext().getText(R.string.button_ok), this);
		// The negative button has no listener, so Cancel only closes the dialog and never calls
		// the listener.
		this.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (AlertDialog.OnClickListener)null);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInnerView = inflater.inflate(R.layout.geo_location_dialog, null);
		this.setView(mInnerView);

		mTVLatitude = (TextView) mInnerView.findViewById(R.id.latitude);
		mTVLongitude = (TextView) mInnerView.findViewById(R.id.longitude);
		mTVAccuracy = (TextView) mInnerView.findViewById(R.id.accuracy);

		if(listener!=null)mListener = listener;

		locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Only the network provider's cached fix is used for the first display; if it is null the
		// fields stay blank and OK reports null until a fix arrives.
		Location loc = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		if(loc!=null){
			// initialise GPS to network last location
			mLocation = loc;
			mTVLatitude.setText(String.valueOf(loc.getLatitude()));
			mTVLongitude.setText(String.valueOf(loc.getLongitude()));
			if (loc.hasAccuracy())
				mTVAccuracy.setText(String.valueOf(loc.getAccuracy()));
			else
				mTVAccuracy.setText("N/A");
		}

		//exceptions will be thrown if provider is not permitted.
		try{gps_enabled=locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ex){}
		try{network_enabled=locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ex){}
		// The dismiss is posted to this thread's Handler rather than run at once, so it takes
		// effect on a later pass of the message loop, after the constructor has returned.
		if(!gps_enabled && !network_enabled){
			Log.e(TAG, "gps not enabled");
			(new Handler()).post(new Runnable(){
				@Override
				public void run(){
					if(isShowing())dismiss();
				}
			});
			AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
			dialog.setTitle("Warning!");
			dialog.setMessage("Sorry, location is not determined. Please enable location providers");
			// The warning's OK is routed to this dialog's onClick, so it also passes mLocation to
			// the listener.
			dialog.setPositiveButton("OK", this);
			dialog.create().show();
		}
		// Both providers can be registered at once; fixes from either arrive in onLocationChanged
		// and the latest one wins. A minimum time of 0 and a minimum distance of 0 ask for every
		// update.
		if(gps_enabled){
			locManager.
					requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			mUpdating=true;
		}
		if(network_enabled){
			locManager.
					requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
			mUpdating=true;
		}

	}

	@Override
	protected void onStop(){
		if(mUpdating)locManager.removeUpdates(this);
		mUpdating=false;
		super.onStop();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Called for the positive button and for the warning's OK; without a listener the choice
		// is dropped.
		if (mListener==null)return;
		mListener.onGeoLocationSelected(mLocation);
	}

	@Override
	public void onLocationChanged(Location location) {
		if (!mGpsStarted) {
			mGpsStarted = true;
			mInnerView.findViewById(R.id.waitingLayout).setVisibility(View.INVISIBLE);
		}
		mLocation = location;
		mTVLatitude.setText(String.valueOf(location.getLatitude()));
		mTVLongitude.setText(String.valueOf(location.getLongitude()));

		// A fix without accuracy shows "N/A", the same as for the cached fix in the constructor.
		if(location.hasAccuracy())
			mTVAccuracy.setText(String.valueOf(location.getAccuracy()));
		else
			mTVAccuracy.setText("N/A");
	}

	@Override
	public void onProviderDisabled(String provider){
		// The provider callbacks only log; a provider turning off does not close the dialog.
		Log.e(TAG, "onProviderDisabled");
	}

	@Override
	public void onProviderEnabled(String provider){
		Log.e(TAG, "onProviderEnabled");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras){
		Log.e(TAG, "onStatusChanged");
	}

}
