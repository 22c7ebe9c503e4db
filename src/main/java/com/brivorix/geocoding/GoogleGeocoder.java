/*
 * Queries the Google Geocoding web service and turns its JSON reply into Location objects. Both
 * query methods build a GET URL with the API key, read the whole body into one string, and walk
 * the "results" array. Each entry becomes a Location with the reply's lat and lng and an extras
 * Bundle whose "name" is the formatted address. A malformed entry aborts the whole query with an
 * exception, while an empty results array yields an empty list.
 */
package com.brivorix.geocoding;

import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleGeocoder implements IGeoCoder {
	/**
	 * Parameters are appended to this endpoint as a query string.
	 */
	private static final String SERVER = "https://maps.googleapis.com/maps/api/geocode/json";
	private String apiKey;

	public GoogleGeocoder(String apiKey) {
		this.apiKey = apiKey;
	}

	@Override
	public ArrayList<Location> executeGeocodeQuery(String latitude,
			String longitude) throws Exception {

		// accumulate results
		ArrayList<Location> results = new ArrayList<Location>();

		// Percent-encoding keeps characters such as & in the key from splitting the query string.
		String encodedApiKey = Uri.encode(this.apiKey);

		// Coordinates go in as given, so "40.7" and "-74.0" produce "&latlng=40.7,-74.0".
		URL url = new URL(SERVER + "?sensor=false"
				+ "&language=en" + "&latlng=" + latitude
				+ "," + longitude + "&key=" + encodedApiKey);
		
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		// Connecting and each read are limited to 2 seconds, so a stalled response ends the query.
		con.setConnectTimeout(2000);
		con.setReadTimeout(2000);
		con.setRequestMethod("GET");
		StringBuilder sb = new StringBuilder();

		// This sends the request; an HTTP error status makes it throw an IOException that
		// propagates to the caller.
		InputStream istream = con.getInputStream();
		int BUFFER_SIZE = 8096;
		BufferedReader rd = new BufferedReader(new InputStreamReader(istream),
				BUFFER_SIZE);
		String line;
		while (true) {
			try {
				// readLine drops line terminators, which JSON parsing tolerates because whitespace
				// between tokens is insignificant.
				while ((line = rd.readLine()) != null) {
					sb.append(line);
				}
				break;
			} catch (IOException e) {
				// a failed read ends the query with its error
				e.printStackTrace();
				throw e;
			}
		}

		rd.close();
		if (istream != null)
			istream.close();
		con.disconnect();

		// A body that is not a JSON object throws JSONException here.
		JSONObject geocodeResults = new JSONObject(sb.toString());

		// optJSONArray gives null when "results" is missing or is not an array, which is treated
		// as no match.
		JSONArray resultValues = geocodeResults.optJSONArray("results");
		if (resultValues == null) {
			throw new Exception("No location returned from geocoding service.");
		} else {
			for (int i = 0; i < resultValues.length(); ++i) {

				JSONObject result = resultValues.optJSONObject(i);
				if (result == null) {
					throw new Exception("No location returned from geocoding service.");
				}
				
				// A missing formatted_address becomes an empty string, so the "name" extra can be
				// empty.
				String formattedAddress = result.optString("formatted_address");

				JSONObject geometry = result.optJSONObject("geometry");
				if (geometry == null) {
					throw new Exception("No location returned from geocoding service.");
				}

				JSONObject retLocation = geometry.optJSONObject("location");
				if (retLocation == null) {
					throw new Exception("No location returned from geocoding service.");
				}

				// getString throws when lat or lng is absent and renders a number as text, so 40.7
				// becomes "40.7" before parseDouble reads it back.
				String retLat = retLocation.getString("lat");
				String retLon = retLocation.getString("lng");
				if (retLat == null || retLon == null) {
					throw new Exception("No lat/long returned from geocoding service.");
				}

				// Every result is tagged with the "ManualUserInput" provider and carries its
				// address only in the extras bundle.
				Location location = new Location("ManualUserInput");
				Bundle bundle = new Bundle();
				bundle.putString("name", formattedAddress);
				
				location.setLatitude(Double.parseDouble(retLat));
				location.setLongitude(Double.parseDouble(retLon));
				location.setExtras(bundle);
				results.add(location);
			}
		}

		return results;
	}

	@Override
	public ArrayList<Location> executeReverseGeocodeQuery(String address)
			throws Exception {
		
		// accumulate results
		ArrayList<Location> results = new ArrayList<Location>();

		// The address is percent-encoded, so "1 Main St" is sent as "1%20Main%20St".
		String encodedAddress = Uri.encode(address);
		String encodedApiKey = Uri.encode(this.apiKey);

		URL url = new URL(SERVER + "?sensor=false"
				+ "&language=en" + "&address=" + encodedAddress
				+ "&key=" + encodedApiKey);
		
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setConnectTimeout(2000);
		con.setReadTimeout(2000);
		con.setRequestMethod("GET");
		StringBuilder sb = new StringBuilder();

		InputStream istream = con.getInputStream();
		int BUFFER_SIZE = 8096;
		BufferedReader rd = new BufferedReader(new InputStreamReader(istream),
				BUFFER_SIZE);
		String line;
		while (true) {
			try {
				while ((line = rd.readLine()) != null) {
					sb.append(line);
				}
				break;
			} catch (IOException e) {
				// a failed read ends the query with its error
				e.printStackTrace();
				throw e;
			}
		}

		rd.close();
		if (istream != null)
			istream.close();
		con.disconnect();

		// From here the reply is parsed the same way as in executeGeocodeQuery.
		JSONObject geocodeResults = new JSONObject(sb.toString());

		JSONArray resultValues = geocodeResults.optJSONArray("results");
		if (resultValues == null) {
			throw new Exception("No location returned from geocoding service.");
		} else {
			for (int i = 0; i < resultValues.length(); ++i) {

				JSONObject result = resultValues.optJSONObject(i);
				if (result == null) {
					throw new Exception("No location returned from geocoding service.");
				}
				
				String formattedAddress = result.optString("formatted_address");

				JSONObject geometry = result.optJSONObject("geometry");
				if (geometry == null) {
					throw new Exception("No location returned from geocoding service.");
				}

				JSONObject retLocation = geometry.optJSONObject("location");
				if (retLocation == null) {
					throw new Exception("No location returned from geocoding service.");
				}

				String retLat = retLocation.getString("lat");
				String retLon = retLocation.getString("lng");
				if (retLat == null || retLon == null) {
					throw new Exception("No lat/long returned from geocoding service.");
				}

				// create a location object named after the formatted address of the result
				Location location = new Location("ManualUserInput");
				Bundle bundle = new Bundle();
				bundle.putString("name", formattedAddress);
				
				location.setLatitude(Double.parseDouble(retLat));
				location.setLongitude(Double.parseDouble(retLon));
				location.setExtras(bundle);
				results.add(location);
			}
		}

		return results;
	}

}
