/*
 * Queries a REST location service over HTTPS and turns each returned resource into an Android
 * Location. executeGeocodeQuery sends a latitude,longitude point in the path, and
 * executeReverseGeocodeQuery sends free text as the q parameter. Both read the whole response,
 * walk resourceSets[0].resources, and build a Location with provider "ManualUserInput" and the
 * resource's name in its extras under "name". A missing level anywhere in that structure aborts
 * the whole call with an Exception; the entry is not skipped.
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

public class BingGeocoder implements IGeoCoder
{
    private static final String SERVER = "https://dev.virtualearth.net/REST/v1/Locations/";
    /**
     * URL-encoded and added to every request as the key parameter.
     */
    private String apiKey;

    public BingGeocoder(String apiKey){
        this.apiKey = apiKey;
    }

    @Override
    public ArrayList<Location> executeGeocodeQuery(String latitude, String longitude) throws Exception
    {
        ArrayList<Location> foundLocations = new ArrayList<Location>();

        // Latitude and longitude go into the path as given, without encoding. For example, "47.6"
        // and "-122.3" yield Locations/47.6,-122.3?key=...&output=json&maxResults=20, and
        // maxResults caps the list at 20.
        String queryString = SERVER + latitude + "," + longitude +
                "?key=" + Uri.encode(apiKey) + "&output=json&maxResults=20";

        URL url = new URL(queryString);
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        // The 2000 ms limit covers connecting and each read.
        connection.setConnectTimeout(2000);
        connection.setReadTimeout(2000);
        connection.setRequestMethod("GET");

        StringBuilder readBuilder = new StringBuilder();
        // getInputStream throws an IOException for a failed connection or an HTTP status of 400 or
        // above, so no parsing happens then.
        InputStream is = connection.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8096);

        // readLine drops line breaks, so the lines are joined without separators into one JSON
        // text. A read error is printed and rethrown to the caller.
        while (true)
        {
            try
            {
                String line = reader.readLine();
                if (line == null)
                {
                    break;
                }

                readBuilder.append(line);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                throw e;
            }
        }

        reader.close();
        if (is != null)
        {
            is.close();
        }

        connection.disconnect();

        // A body that is not valid JSON makes this constructor throw a JSONException.
        JSONObject jsonObject = new JSONObject(readBuilder.toString());
        JSONArray resourceSetsArray = jsonObject.optJSONArray("resourceSets");
        if (resourceSetsArray == null)
        {
            throw new Exception("No location returned from geocoding service.");
        }

        // Only the first resource set is read. An empty array gives null here, which raises the
        // exception below.
        JSONObject firstResourceSet = resourceSetsArray.optJSONObject(0);
        if (firstResourceSet == null)
        {
            throw new Exception("No location returned from geocoding service.");
        }

        JSONArray resourcesArray = firstResourceSet.optJSONArray("resources");
        if (resourcesArray == null)
        {
            throw new Exception("No location returned from geocoding service.");
        }

        // An empty resources array yields an empty list rather than an exception.
        for (int i = 0; i < resourcesArray.length(); i++) {
            JSONObject resource = resourcesArray.optJSONObject(i);
            if (resource == null)
            {
                throw new Exception("No location returned from geocoding service.");
            }

            // optString gives an empty string when name is absent.
            String name = resource.optString("name");

            JSONObject point = resource.optJSONObject("point");
            if (point == null)
            {
                throw new Exception("No location returned from geocoding service.");
            }

            JSONArray coordinatesArray = point.optJSONArray("coordinates");
            if (coordinatesArray == null)
            {
                throw new Exception("No lat/long returned from geocoding service.");
            }

            // Coordinates are read in the order latitude, longitude, and the method parameters are
            // reused to hold them. getString throws if either index is missing.
            latitude = coordinatesArray.getString(0);
            longitude = coordinatesArray.getString(1);

            if (latitude == null || longitude == null)
            {
                throw new Exception("No lat/long returned from geocoding service.");
            }

            // Callers read the display name back with getExtras().getString("name").
            Location currentLocation = new Location("ManualUserInput");
            Bundle currentBundle = new Bundle();
            currentBundle.putString("name", name);
            // parseDouble throws NumberFormatException for coordinate text that is not numeric.
            currentLocation.setLatitude(Double.parseDouble(latitude));
            currentLocation.setLongitude(Double.parseDouble(longitude));
            currentLocation.setExtras(currentBundle);
            foundLocations.add(currentLocation);
        }
        return foundLocations;
    }

    @Override
    public ArrayList<Location> executeReverseGeocodeQuery(String query) throws Exception
    {
        ArrayList<Location> foundLocations = new ArrayList<Location>();

        // No point goes in the path; the URL-encoded text in q is what the service searches by.
        String queryString = SERVER +
                "?key=" + Uri.encode(apiKey) +
                "&output=json&maxResults=20&q=" +
                Uri.encode(query);

        URL url = new URL(queryString);
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setConnectTimeout(2000);
        connection.setReadTimeout(2000);
        connection.setRequestMethod("GET");

        StringBuilder readBuilder = new StringBuilder();
        InputStream is = connection.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8096);

        while (true)
        {
            try
            {
                String line = reader.readLine();
                if (line == null)
                {
                    break;
                }

                readBuilder.append(line);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                throw e;
            }
        }

        reader.close();
        if (is != null)
        {
            is.close();
        }

        connection.disconnect();

        JSONObject jsonObject = new JSONObject(readBuilder.toString());
        JSONArray resourceSetsArray = jsonObject.optJSONArray("resourceSets");
        if (resourceSetsArray == null)
        {
            throw new Exception("No location returned from geocoding service.");
        }

        JSONObject firstResourceSet = resourceSetsArray.optJSONObject(0);
        if (firstResourceSet == null)
        {
            throw new Exception("No location returned from geocoding service.");
        }

        JSONArray resourcesArray = firstResourceSet.optJSONArray("resources");
        if (resourcesArray == null)
        {
            throw new Exception("No location returned from geocoding service.");
        }

        for (int i = 0; i < resourcesArray.length(); i++) {
            JSONObject resource = resourcesArray.optJSONObject(i);
            if (resource == null)
            {
                throw new Exception("No location returned from geocoding service.");
            }

            String name = resource.optString("name");

            JSONObject point = resource.optJSONObject("point");
            if (point == null)
            {
                throw new Exception("No location returned from geocoding service.");
            }

            JSONArray coordinatesArray = point.optJSONArray("coordinates");
            if (coordinatesArray == null)
            {
                throw new Exception("No lat/long returned from geocoding service.");
            }

            // Same order as the point query: index 0 is latitude and index 1 is longitude.
            String latitude = coordinatesArray.getString(0);
            String longitude = coordinatesArray.getString(1);

            if (latitude == null || longitude == null)
            {
                throw new Exception("No lat/long returned from geocoding service.");
            }

            Location currentLocation = new Location("ManualUserInput");
            Bundle currentBundle = new Bundle();
            currentBundle.putString("name", name);
            currentLocation.setLatitude(Double.parseDouble(latitude));
            currentLocation.setLongitude(Double.parseDouble(longitude));
            currentLocation.setExtras(currentBundle);
            foundLocations.add(currentLocation);
        }
        return foundLocations;
    }
}
