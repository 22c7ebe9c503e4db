/*
 * Resolves a latitude/longitude pair through the geocoder configured in map preferences, off the
 * UI thread. doInBackground runs the blocking query under a class-wide lock, keeps every returned
 * Location plus the first as the best match, and returns any failure as an Exception instead of
 * throwing. onPostExecute then reports on the UI thread: onLocation followed by onLocations on
 * success, otherwise onError.
 */
package com.brivorix.geocoding;

import android.location.Location;
import android.os.AsyncTask;

import com.brivorix.preferences.MapConfigPreferenceHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class Geocoder extends AsyncTask<Object, Void, Exception> {
	private String latitude;
	private String longitude;
	private IGeoCoder geoCoder = null;
	private IReverseGeoCoderListener listener = null;
	private Location location = null;
	private List<Location> locations;
	private String address = null;
	
	/**
	 * The geocoder is read once here and may be null; that only surfaces as an error when the task
	 * runs.
	 */
	public Geocoder(String latitude, String longitude,
			IReverseGeoCoderListener listener) throws JSONException {
		this.latitude = latitude;
		this.longitude = longitude;
		this.listener = listener;
		this.geoCoder = new MapConfigPreferenceHolder()
				.getConfiguredGeoCoder();
	}

	private static ArrayList<Location> queryServer(Geocoder task, String latitude,
			String longitude) throws Exception {
		// Locking on the class lets only one Geocoder query run at a time across instances, and a
		// task cancelled while waiting skips the request.
		synchronized (Geocoder.class) {
			if (task.isCancelled())
				return null;
			else if (task.geoCoder == null)
				throw new Exception("Geocoding service is not configured.");
			else
				return task.geoCoder.executeGeocodeQuery(latitude, longitude);
		}
	}

	@Override
	protected Exception doInBackground(Object... params) {
		try {
			List<Location> locationsList = queryServer(this, this.latitude, this.longitude);

			if(this.isCancelled())
				return null;
			
			// A null list without cancellation still counts as success, so the listener then
			// receives a null location and list.
			if(locationsList == null)
				return null;
			else if(locationsList.isEmpty()) {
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
		if(this.isCancelled() == false) {
			if(e == null) {
				// success, call the listener callback
				this.listener.onLocation(location);
				this.listener.onLocations(locations);
			} else {
				// something went wrong or timed out
				e.printStackTrace();
				this.listener.onError(e);
			}
		}
	}
	
}
