/*
 * Callbacks through which the geocoding tasks report the first match, all matches, or a failure.
 */
package com.brivorix.geocoding;

import android.location.Location;

import java.util.List;

public interface IReverseGeoCoderListener {
	
	public void onLocation(Location location);
	
	public void onLocations(List<Location> locations);
	
	public void onError(Exception e);
	
}
