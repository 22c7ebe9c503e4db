/*
 * Talks to an ArcGIS geocode server. executeGeocodeQuery calls reverseGeocode for one coordinate
 * and returns a single Location. executeReverseGeocodeQuery calls findAddressCandidates for text
 * and returns up to 20. Both first call GetServerConfiguration, which for a custom server fetches
 * the server description once to learn the parameter name for single-line address text. Each
 * result becomes a Location with provider "ManualUserInput", latitude from y, longitude from x,
 * and the address under "name" in its extras.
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

public class EsriGeocoder implements IGeoCoder
{
    private static final String SERVER = "https://geocode.arcgis.com/arcgis/rest/services/World/GeocodeServer";
    /**
     * Server root; each request appends a path such as /reverseGeocode, or the ?f=json query.
     */
    private String baseUrl;
    /**
     * Parameter name used for free-text search. It stays null for a custom server until first
     * learned, and once non-empty it is not fetched again.
     */
    private String singleLineAddressField;

    public EsriGeocoder(String baseUrl){
        // For the default server the name is preset, so no configuration request is made. For a
        // custom URL it stays null until the first query.
        if (baseUrl == null || baseUrl.isEmpty()){
            this.baseUrl = SERVER;
            singleLineAddressField = "singleLine";
        }
        else{
            this.baseUrl = baseUrl;
        }
    }

    private void GetServerConfiguration(){

        // Both success and the fallback below set the field, so later calls return here without a
        // request.
        if (singleLineAddressField != null && !singleLineAddressField.isEmpty()){
            return;
        }

        try{

            String queryString = baseUrl + "?f=json";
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
            // getJSONObject throws when the description lacks this object. That case, like any
            // network or parse failure, is caught and falls through to the default below.
            JSONObject singleLineObject = jsonObject.getJSONObject("singleLineAddressField");

            // An empty or missing name also falls back to "singleLine".
            String configuredAddressField = singleLineObject.optString("name");
            if (configuredAddressField != null && !configuredAddressField.isEmpty())
            {
                singleLineAddressField = configuredAddressField;
                return;
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

        singleLineAddressField = "singleLine";
    }

    @Override
    public ArrayList<Location> executeGeocodeQuery(String latitude, String longitude) throws Exception
    {
        GetServerConfiguration();

        ArrayList<Location> foundLocations = new ArrayList<Location>();

        // The location parameter is a pre-encoded JSON point with longitude as x and latitude as
        // y, in spatial reference 4326. outSR=4326 asks for results in that same reference, and
        // the coordinate strings are inserted as given.
        String queryString = baseUrl + "/reverseGeocode?" +
                "outSR=4326&returnIntersection=false&location=%7B%22x%22%3A" + longitude + "%2C%22y%22%3A" + latitude + "%2C%22spatialReference%22%3A%7B%22wkid%22%3A4326%7D%7D" +
                "&f=json";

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
        // reverseGeocode answers with one address object rather than a list, so the result holds
        // exactly one Location or the call throws.
        JSONObject addressObject = jsonObject.optJSONObject("address");
        if (addressObject == null)
        {
            throw new Exception("No location returned from geocoding service.");
        }

        String address = parseAddress(addressObject);

        JSONObject locationObject = jsonObject.optJSONObject("location");
        if (locationObject == null)
        {
            throw new Exception("No location returned from geocoding service.");
        }

        // The response's y and x overwrite the parameters, so the returned point is the one the
        // server matched.
        latitude = locationObject.getString("y");
        longitude = locationObject.getString("x");

        if (latitude == null || longitude == null)
        {
            throw new Exception("No lat/long returned from geocoding service.");
        }

        Location currentLocation = new Location("ManualUserInput");
        Bundle currentBundle = new Bundle();
        currentBundle.putString("name", address);
        currentLocation.setLatitude(Double.parseDouble(latitude));
        currentLocation.setLongitude(Double.parseDouble(longitude));
        currentLocation.setExtras(currentBundle);
        foundLocations.add(currentLocation);

        return foundLocations;
    }

    private String parseAddress(JSONObject addressObject){

        // Prefers the server's formatted Match_addr; the separate parts are joined only when it is
        // empty.
        String formattedAddress = addressObject.optString("Match_addr");

        if (formattedAddress == null || formattedAddress.isEmpty())
        {
            StringBuilder joinedAddress = new StringBuilder();
            // Example: Street "1 Main St", City "Springfield", no State, ZIP "12345" gives "1 Main
            // St Springfield 12345". Each part adds a leading space, which trim removes.
            String[] addressPieces = {"Street", "City", "State", "ZIP", "MGRS"};

            for (int i = 0; i < addressPieces.length; i++){

                String nextPiece = addressObject.optString(addressPieces[i]);
                if (nextPiece != null && !nextPiece.isEmpty()){
                    joinedAddress.append(" ").append(nextPiece);
                }
            }

            return joinedAddress.toString().trim();
        }

        return formattedAddress;
    }

    @Override
    public ArrayList<Location> executeReverseGeocodeQuery(String query) throws Exception
    {
        GetServerConfiguration();

        ArrayList<Location> foundLocations = new ArrayList<Location>();

        // The URL-encoded text goes into whichever parameter the server named for single-line
        // input. outFields=* requests all attributes, and maxLocations=20 caps the candidates.
        String queryString = baseUrl + "/findAddressCandidates?outSr=4326&forStorage=false&outFields=*&maxLocations=20&" + singleLineAddressField + "=" +
                Uri.encode(query) +
                "&f=json";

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
        // A missing candidates array throws; an empty one returns an empty list.
        JSONArray candidatesArray = jsonObject.optJSONArray("candidates");
        if (candidatesArray == null)
        {
            throw new Exception("No location returned from geocoding service.");
        }

        for (int i = 0; i < candidatesArray.length(); i++) {
            JSONObject candidate = candidatesArray.optJSONObject(i);
            if (candidate == null)
            {
                throw new Exception("No location returned from geocoding service.");
            }

            // optString yields an empty name when a candidate has no address.
            String address = candidate.optString("address");

            JSONObject coordinatesObject = candidate.optJSONObject("location");
            if (coordinatesObject == null)
            {
                throw new Exception("No location returned from geocoding service.");
            }

            // getString throws a JSONException if y or x is absent.
            String latitude = coordinatesObject.getString("y");
            String longitude = coordinatesObject.getString("x");


            if (latitude == null || longitude == null)
            {
                throw new Exception("No lat/long returned from geocoding service.");
            }

            // Each candidate becomes its own Location, in the server's order.
            Location currentLocation = new Location("ManualUserInput");
            Bundle currentBundle = new Bundle();
            currentBundle.putString("name", address);
            currentLocation.setLatitude(Double.parseDouble(latitude));
            currentLocation.setLongitude(Double.parseDouble(longitude));
            currentLocation.setExtras(currentBundle);
            foundLocations.add(currentLocation);
        }
        return foundLocations;
    }
}
