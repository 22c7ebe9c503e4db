/*
 * Looks up an address in a background task and reports on the UI thread. The blocking query runs
 * under a class-wide lock. Its list and first entry are stored for onPostExecute, which calls
 * onLocation then onLocations, or onError with the returned exception.
 */
package com.brivorix.geocoding;

import android.location.Location;
import android.os.AsyncTask;

import com.brivorix.preferences.MapConfigPreferenceHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Async task that looks up the locations of an address with the configured geocoder
 */
public class ReverseGeocoder extends AsyncTask<Void, Void, Exception> {
	private IGeoCoder geoCoder = null;
	private IReverseGeoCoderListener listener = null;
	private Location location = null;
	private List<Location> locations;
	private String address = null;
	
	public ReverseGeocoder(String address, IReverseGeoCoderListener listener) throws JSONException {
		this.address = address;
		this.listener = listener;
		this.geoCoder = new MapConfigPreferenceHolder()
				.getConfiguredGeoCoder();
	}

	/**
	 * This lock is separate from Geocoder's, so an address lookup can overlap a coordinate lookup,
	 * while two address lookups never run at once.
	 */
	private static ArrayList<Location> queryServer(ReverseGeocoder task, String address) throws Exception {
		synchronized (ReverseGeocoder.class) {
			if (task.isCancelled())
				return null;
			else if (task.geoCoder == null)
				throw new Exception("Geocoding service is not configured.");
			else
				return task.geoCoder.executeReverseGeocodeQuery(address);
		}
	}

	@Override
	protected Exception doInBackground(Void... params) {
		try {
			List<Location> locationsList = queryServer(this, this.address);

			// Checked again because cancellation can arrive during the blocking query.
			if(this.isCancelled())
				return null;
			
			if(locationsList == null)
				return null;
			else if(locationsList.isEmpty()) {
				// An empty result is returned as an error value rather than thrown, so it reaches
				// onError like other failures.
				return new Exception("No location returned from geocoding service.");
			} else {
				this.locations = locationsList;
				this.location = locations.get(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return e;
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Exception e) {
		// Success passes the first match before the full list.
		if(this.isCancelled() == false) {
			if(e == null) {
				// success, call the listener callback
				this.listener.onLocation(location);
				this.listener.onLocations(locations);
			} else {
				// something went wrong or timed out
				this.listener.onError(e);
			}
		}
	}
	
}
