package com.brivorix.geocoding;

import android.location.Location;

import java.util.ArrayList;

/**
 * Backend used by Geocoder (coordinates to places) and ReverseGeocoder (address to places). Both
 * calls block on the network.
 */
public interface IGeoCoder {
	
	/**
	 * This should be called from within a background thread, as this might block.
	 * @param latitude
	 * @param longitude
	 * @return an {@link ArrayList} containing the locations found
	 * @throws Exception
	 */
	public ArrayList<Location> executeGeocodeQuery(String latitude, String longitude) throws Exception;
	
	/**
	 * This should be called from within a background thread, as this might block.
	 * @param address
	 * @return an {@link ArrayList} containing the locations found
	 * @throws Exception
	 */
	public ArrayList<Location> executeReverseGeocodeQuery(
			String address) throws Exception;
	
}
