/*
 * Holds the map and geocoding provider settings that the app keeps as one JSON string under the
 * "mapConfig" shared-preference key. The constructor parses that string, or the resource default
 * when it is unset, resets every field to a fallback, and then lets load copy the stored scheme
 * entries over them. Callers change fields through the setters and call save to write a full JSON
 * document back. getConfiguredGeoCoder and getTetonConfig read only the fields, not jsonPrefs, so
 * setter changes affect them before save. getTetonConfig emits only enabled schemes and filters
 * some by the casebook editor version.
 */
package com.brivorix.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brivorix.R;
import com.brivorix.BrivorixApplication;
import com.brivorix.Utilities;
import com.brivorix.geocoding.BingGeocoder;
import com.brivorix.geocoding.EsriGeocoder;
import com.brivorix.geocoding.GoogleGeocoder;
import com.brivorix.geocoding.IGeoCoder;
import com.brivorix.utils.CasebookLoader;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapConfigPreferenceHolder {

    private SharedPreferences sharedPref;
    /**
     * Parsed form of the stored string; load reads it once, and save replaces it with a fresh
     * object.
     */
    private JSONObject jsonPrefs;

    private boolean bingGeoEnabled;
    private String bingGeoKey;

    private boolean googleGeoEnabled;
    private String googleGeoKey;

    private boolean esriGeoEnabled;
    private String esriGeoUrl;

    private boolean bingMapEnabled;
    private String bingMapKey;

    private boolean googleMapEnabled;
    private String googleMapKey;

    private boolean nearMapEnabled;
    private String nearMapKey;
    private String nearMapRegionSelection;

    private boolean esriMapEnabled;

    private boolean esriCustomMapEnabled;
    /**
     * Maximum zoom for the custom ESRI layers; 19 unless the stored "maxZoomLevel" says otherwise.
     */
    private int esriCustomZoom;
    // up to 5 urls for layers
    private String esriUrls[];

    /**
     * Throws JSONException when the stored or default text is not valid JSON or lacks a required
     * entry that load reads.
     */
    public MapConfigPreferenceHolder() throws JSONException {
        Context context = BrivorixApplication.getInstance().getApplicationContext();
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // do a get first to specify defaults when things aren't set
        String prefsJson = Utilities.fixJsonQuotes(sharedPref.getString("mapConfig", context.getString(R.string.default_map_config)));

        // The key is read with the resource default as its fallback, so a fresh install parses the
        // default config.
        jsonPrefs = new JSONObject(prefsJson);

        // These fallbacks must be set before load, because load leaves a field untouched when its
        // scheme entry or options object is absent.
        bingGeoEnabled = false;
        bingGeoKey = "";

        googleGeoEnabled = false;
        googleGeoKey = "";

        esriGeoEnabled = false;
        esriGeoUrl = "";

        bingMapEnabled = false;
        bingMapKey = "";

        googleMapEnabled = false;
        googleMapKey = "";

        nearMapEnabled = false;
        nearMapKey = "";
        nearMapRegionSelection = "us";

        esriMapEnabled = false;

        esriCustomMapEnabled = false;
        esriCustomZoom = 19;
        // Exactly five layer slots, filled with "" rather than null, so save and getTetonConfig
        // see empty slots instead of nulls.
        esriUrls = new String[5];
        esriUrls[0] = "";
        esriUrls[1] = "";
        esriUrls[2] = "";
        esriUrls[3] = "";
        esriUrls[4] = "";

        // Must run last so stored values overwrite the fallbacks above.
        load();
    }

    /**
     * The first enabled provider wins; when several are enabled only that one is built.
     */
    public IGeoCoder getConfiguredGeoCoder() {
        // hierarchy is Bing, ESRI, Google
        if (this.isBingGeoEnabled()) {
            return new BingGeocoder(this.getBingGeoKey());
        }
        else if (this.isEsriGeoEnabled()) {
            return new EsriGeocoder(this.getEsriGeoUrl());
        }
        else if (this.isGoogleGeoEnabled()) {
            return new GoogleGeocoder(this.getGoogleGeoKey());
        }
        // if none enabled, fall back to ESRI with a null Url
        return new EsriGeocoder(null);
    }

    /**
     * Returns the enabled schemes only, or null if building the JSON throws.
     */
    public String getTetonConfig() {
        try {
            JSONObject dest = new JSONObject();
            // The editor version gates which ESRI geocoder and NearMap entries are added below.
            String editorVersion = CasebookLoader.getCasebook().getEditorVersion();

            JSONObject geoCodeScheme = null;
            if (this.isBingGeoEnabled()) {
                // Values are spliced into the JSON text unescaped, so a key containing a double
                // quote or backslash makes parsing throw and the method returns null.
                geoCodeScheme = new JSONObject(String.format("{\"schemeId\": \"Bing\", \"options\":{\"key\":\"%s\"}}",
                        this.getBingGeoKey()));
            }
            else if (this.isGoogleGeoEnabled()) {
                geoCodeScheme = new JSONObject(String.format("{\"schemeId\": \"Google\", \"options\":{\"key\":\"%s\"}}",
                        this.getGoogleGeoKey()));
            }
            else if (this.isEsriGeoEnabled() && !editorVersion.equals("V6")) {
                // ESRI geocoding is not sent for V6
                geoCodeScheme = new JSONObject(String.format("{\"schemeId\": \"ESRI\", \"options\":{\"url\":\"%s\"}}",
                        this.getEsriGeoUrl()));
            }
            // if no geocoder enabled then add nothing
            if (geoCodeScheme != null) {
                // With no geocoder chosen the "geoCodeScheme" key is left out altogether rather
                // than written as null.
                dest.put("geoCodeScheme", geoCodeScheme);
            }

            // Always written, even when empty, unlike the geocoder entry.
            JSONArray mapSchemes = new JSONArray();

            if (this.isBingMapEnabled()) {
                JSONObject mapScheme = new JSONObject(String.format("{\"schemeId\":\"Bing\",\"displayName\":\"Bing\", \"enabled\":%s,\"options\":{\"key\":\"%s\"}}",
                        this.isBingMapEnabled() ? "true" : "false", this.getBingMapKey()));
                mapSchemes.put(mapScheme);
            }
            if (this.isGoogleMapEnabled()) {
                JSONObject mapScheme = new JSONObject(String.format("{\"schemeId\":\"Google\",\"displayName\":\"Google\", \"enabled\":%s,\"options\":{\"key\":\"%s\"}}",
                        this.isGoogleMapEnabled() ? "true" : "false", this.getGoogleMapKey()));
                mapSchemes.put(mapScheme);
            }
            if (this.isNearMapEnabled()) {
                // NearMap is only sent for V7.6
                if (editorVersion.equals("V7.6")){
                    JSONObject mapScheme = new JSONObject(String.format("{\"schemeId\":\"NearMap\",\"displayName\":\"NearMap\", \"enabled\":%s,\"options\":{\"key\":\"%s\",\"region\":\"%s\"}}",
                            this.isNearMapEnabled() ? "true" : "false", this.getNearMapKey(), this.getNearMapRegion()));
                    mapSchemes.put(mapScheme);
                }
            }
            if (this.isEsriMapEnabled()) {
                JSONObject mapScheme = new JSONObject(String.format("{\"schemeId\":\"ESRI Base Layer\", \"enabled\":%s}",
                        this.isEsriMapEnabled() ? "true" : "false"));
                mapSchemes.put(mapScheme);
            }
            if (this.isEsriCustomMapEnabled()) {
                // collect the non-empty layer urls
                JSONArray urls = new JSONArray();
                // Empty and null slots are dropped, so {"a","","b","",""} is sent as ["a","b"].
                for (int i = 0; i < esriUrls.length; i++) {
                    if (esriUrls[i] != null && !esriUrls[i].isEmpty()) {
                        urls.put(esriUrls[i]);
                    }
                }

                // The zoom is formatted with %d and the URL array is spliced in as JSON text, so
                // the layer list arrives as a real array.
                JSONObject mapScheme = new JSONObject(String.format("{\"schemeId\":\"ESRI Custom\",\"displayName\":\"ESRI Custom 2 Layer\", \"enabled\":%s,\"options\":{\"maxZoomLevel\":%d,\"layerUrls\":%s}}",
                        this.isEsriCustomMapEnabled() ? "true" : "false", this.getEsriCustomZoom(), urls.toString()));

                mapSchemes.put(mapScheme);
            }

            dest.put("mapSchemes", mapSchemes);
            return dest.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Writes every scheme, enabled or not, with its options, so load can restore all fields;
     * getTetonConfig by contrast sends enabled ones only.
     */
    public void save() throws JSONException {
        jsonPrefs = new JSONObject();

        JSONArray geoCodeScheme = new JSONArray();

        // The geocoders are stored as an array of scheme objects, the same shape load walks.
        String schemeVal = String.format("{\"schemeId\": \"Bing\", \"enabled\": %s,\"options\":{\"key\":\"%s\"}}",
                this.isBingGeoEnabled() ? "true" : "false", this.getBingGeoKey());
        geoCodeScheme.put(new JSONObject(schemeVal));

        schemeVal = String.format("{\"schemeId\": \"Google\", \"enabled\": %s,\"options\":{\"key\":\"%s\"}}",
                this.isGoogleGeoEnabled() ? "true" : "false", this.getGoogleGeoKey());
        geoCodeScheme.put(new JSONObject(schemeVal));

        schemeVal = String.format("{\"schemeId\": \"ESRI\", \"enabled\": %s,\"options\":{\"url\":\"%s\"}}",
                this.isEsriGeoEnabled() ? "true" : "false", this.getEsriGeoUrl());
        geoCodeScheme.put(new JSONObject(schemeVal));

        jsonPrefs.put("geoCodeScheme", geoCodeScheme);

        JSONArray mapSchemes = new JSONArray();

        schemeVal = String.format("{\"schemeId\":\"Bing\",\"displayName\":\"Bing\", \"enabled\":%s,\"options\":{\"key\":\"%s\"}}",
                this.isBingMapEnabled() ? "true" : "false", this.getBingMapKey());
        mapSchemes.put(new JSONObject(schemeVal));

        schemeVal = String.format("{\"schemeId\":\"Google\",\"displayName\":\"Google\", \"enabled\":%s,\"options\":{\"key\":\"%s\"}}",
                this.isGoogleMapEnabled() ? "true" : "false", this.getGoogleMapKey());
        mapSchemes.put(new JSONObject(schemeVal));

        schemeVal = String.format("{\"schemeId\":\"NearMap\",\"displayName\":\"NearMap\", \"enabled\":%s,\"options\":{\"key\":\"%s\",\"region\":\"%s\"}}",
                this.isNearMapEnabled() ? "true" : "false", this.getNearMapKey(), this.getNearMapRegion());
        mapSchemes.put(new JSONObject(schemeVal));

        schemeVal = String.format("{\"schemeId\":\"ESRI Base Layer\", \"enabled\":%s}",
                this.isEsriMapEnabled() ? "true" : "false");
        mapSchemes.put(new JSONObject(schemeVal));

        // All five slots are stored, empty ones included, so load rebuilds the same slot
        // positions.
        List<String>urlList = Arrays.asList(esriUrls);
        JSONArray urls = new JSONArray(urlList);
        schemeVal = String.format("{\"schemeId\":\"ESRI Custom\",\"displayName\":\"ESRI Custom 2 Layer\", \"enabled\":%s,\"options\":{\"maxZoomLevel\":%d,\"layerUrls\":%s}}",
                this.isEsriCustomMapEnabled() ? "true" : "false", this.getEsriCustomZoom(), urls.toString());
        mapSchemes.put(new JSONObject(schemeVal));

        jsonPrefs.put("mapSchemes", mapSchemes);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("mapConfig", jsonPrefs.toString());
        // apply writes asynchronously, under the same "mapConfig" key the constructor reads.
        editor.apply();
    }

    /**
     * Both arrays are required; getJSONArray throws if either is missing. Within entries,
     * "schemeId" and "enabled" are required, and when options exist "key" or "url" is too. If a
     * schemeId repeats, the later entry wins.
     */
    private void load() throws JSONException {
        JSONArray geoCodeScheme = jsonPrefs.getJSONArray("geoCodeScheme");
        for (int i = 0 ; i < geoCodeScheme.length(); i++) {
            // Each entry is tested against all three ids; an unmatched id is ignored.
            if (geoCodeScheme.getJSONObject(i).getString("schemeId").equals("Bing")) {
                this.setBingGeoEnabled(geoCodeScheme.getJSONObject(i).getBoolean("enabled"));
                JSONObject options = geoCodeScheme.getJSONObject(i).optJSONObject("options");
                if (options != null)
                {
                    this.setBingGeoKey(options.getString("key"));
                }
            }

            if (geoCodeScheme.getJSONObject(i).getString("schemeId").equals("Google")) {
                this.setGoogleGeoEnabled(geoCodeScheme.getJSONObject(i).getBoolean("enabled"));
                JSONObject options = geoCodeScheme.getJSONObject(i).optJSONObject("options");
                if (options != null)
                {
                    this.setGoogleGeoKey(options.getString("key"));
                }
            }

            if (geoCodeScheme.getJSONObject(i).getString("schemeId").equals("ESRI")) {
                this.setEsriGeoEnabled(geoCodeScheme.getJSONObject(i).getBoolean("enabled"));
                JSONObject options = geoCodeScheme.getJSONObject(i).optJSONObject("options"); 
                if (options != null)
                {
                    this.setEsriGeoUrl(options.getString("url"));
                }
            }
        }

        JSONArray mapSchemes = jsonPrefs.getJSONArray("mapSchemes");
        for (int i = 0 ; i < mapSchemes.length(); i++) {
            // An unknown schemeId keeps -1, which matches no case below and leaves the fields
            // unchanged.
            int schemeId = -1;
            switch (mapSchemes.getJSONObject(i).getString("schemeId")){
                case "Bing":
                    schemeId = 0;
                    break;

                case "Google":
                    schemeId = 1;
                    break;

                case "NearMap":
                    schemeId = 2;
                    break;

                case "ESRI Base Layer":
                    schemeId = 3;
                    break;

                case "ESRI Custom":
                    schemeId = 4;
                    break;
            }

            switch(schemeId) {
                case 0:
                    this.setBingMapEnabled(mapSchemes.getJSONObject(i).getBoolean("enabled"));
                    JSONObject options = mapSchemes.getJSONObject(i).optJSONObject("options");
                    if (options != null) {
                        this.setBingMapKey(options.getString("key"));
                    }
                    break;

                case 1:
                    this.setGoogleMapEnabled(mapSchemes.getJSONObject(i).getBoolean("enabled"));
                    options = mapSchemes.getJSONObject(i).optJSONObject("options");
                    if (options != null) {
                        this.setGoogleMapKey(options.getString("key"));
                    }
                    break;

                case 2:
                    this.setNearMapEnabled(mapSchemes.getJSONObject(i).getBoolean("enabled"));
                    options = mapSchemes.getJSONObject(i).optJSONObject("options");
                    if (options != null) {
                        this.setNearMapKey(options.getString("key"));
                        // optString gives "" when "region" is missing, which is turned into "us".
                        String region = options.optString("region");
                        if (region.equals("")) {
                            region = "us";
                        }
                        this.setNearMapRegion(region);
                    }
                    break;

                case 3:
                    this.setEsriMapEnabled(mapSchemes.getJSONObject(i).getBoolean("enabled"));
                    // we don't have options here
                    break;

                case 4:
                    this.setEsriCustomMapEnabled(mapSchemes.getJSONObject(i).getBoolean("enabled"));
                    options = mapSchemes.getJSONObject(i).optJSONObject("options");
                    if (options != null)
                    {
                        // A missing or non-numeric zoom falls back to 19, the constructor's
                        // default.
                        this.setEsriCustomZoom(options.optInt("maxZoomLevel", 19));

                        JSONArray urls = options.optJSONArray("layerUrls");
                        // Always rebuilt with five slots. The first five layerUrls are taken,
                        // shorter or missing lists are padded with "", and extra entries are
                        // ignored. For example, ["a","b"] gives {"a","b","","",""}.
                        esriUrls = new String[5];
                        for (int j=0; j < 5; j++){
                           if (urls != null && j < urls.length()){
                               this.esriUrls[j] = urls.optString(j);
                           } else {
                               this.esriUrls[j] = "";
                           }
                        }
                    }
                    break;
            }
        }
    }

    public boolean isBingGeoEnabled() {
        return bingGeoEnabled;
    }

    public void setBingGeoEnabled(boolean bingGeoEnabled) {
        this.bingGeoEnabled = bingGeoEnabled;
    }

    public String getBingGeoKey() {
        return bingGeoKey;
    }

    public void setBingGeoKey(String bingGeoKey) {
        this.bingGeoKey = bingGeoKey;
    }

    public boolean isGoogleGeoEnabled() {
        return googleGeoEnabled;
    }

    public void setGoogleGeoEnabled(boolean googleGeoEnabled) {
        this.googleGeoEnabled = googleGeoEnabled;
    }

    public String getGoogleGeoKey() {
        return googleGeoKey;
    }

    public void setGoogleGeoKey(String googleGeoKey) {
        this.googleGeoKey = googleGeoKey;
    }

    public boolean isEsriGeoEnabled() {
        return esriGeoEnabled;
    }

    public void setEsriGeoEnabled(boolean esriGeoEnabled) {
        this.esriGeoEnabled = esriGeoEnabled;
    }

    public String getEsriGeoUrl() {
        return esriGeoUrl;
    }

    public void setEsriGeoUrl(String esriGeoUrl) {
        this.esriGeoUrl = esriGeoUrl;
    }

    public boolean isBingMapEnabled() {
        return bingMapEnabled;
    }

    public void setBingMapEnabled(boolean bingMapEnabled) {
        this.bingMapEnabled = bingMapEnabled;
    }

    public String getBingMapKey() {
        return bingMapKey;
    }

    public void setBingMapKey(String bingMapKey) {
        this.bingMapKey = bingMapKey;
    }

    public boolean isGoogleMapEnabled() {
        return googleMapEnabled;
    }

    public void setGoogleMapEnabled(boolean googleMapEnabled) {
        this.googleMapEnabled = googleMapEnabled;
    }

    public String getGoogleMapKey() {
        return googleMapKey;
    }

    public void setGoogleMapKey(String googleMapKey) {
        this.googleMapKey = googleMapKey;
    }

    public boolean isNearMapEnabled() {
        return nearMapEnabled;
    }

    public void setNearMapEnabled(boolean nearMapEnabled) {
        this.nearMapEnabled = nearMapEnabled;
    }

    public String getNearMapKey() {
        return nearMapKey;
    }

    public void setNearMapKey(String nearMapKey) {
        this.nearMapKey = nearMapKey;
    }

    /**
     * "us" unless load found a non-empty stored region.
     */
    public String getNearMapRegion() {
        return nearMapRegionSelection; }

    public void setNearMapRegion(String nearMapRegionSelection) {
        this.nearMapRegionSelection = nearMapRegionSelection;
    }

    public boolean isEsriMapEnabled() {
        return esriMapEnabled;
    }

    public void setEsriMapEnabled(boolean esriMapEnabled) {
        this.esriMapEnabled = esriMapEnabled;
    }

    public boolean isEsriCustomMapEnabled() {
        return esriCustomMapEnabled;
    }

    public void setEsriCustomMapEnabled(boolean esriCustomMapEnabled) {
        this.esriCustomMapEnabled = esriCustomMapEnabled;
    }

    public int getEsriCustomZoom() {
        return esriCustomZoom;
    }

    public void setEsriCustomZoom(int esriCustomZoom) {
        this.esriCustomZoom = esriCustomZoom;
    }

    /**
     * URL1 to URL5 map to slots 0 to 4, the order save writes and getTetonConfig sends.
     */
    public String getEsriURL1(){
        return this.esriUrls[0];
    }
    public void setEsriURL1(String esriUrl1) { this.esriUrls[0] = esriUrl1; }
    public String getEsriURL2(){
        return this.esriUrls[1];
    }
    public void setEsriURL2(String esriUrl2) {
        this.esriUrls[1] = esriUrl2;
    }
    public String getEsriURL3(){
        return this.esriUrls[2];
    }
    public void setEsriURL3(String esriUrl3) {
        this.esriUrls[2] = esriUrl3;
    }
    public String getEsriURL4(){
        return this.esriUrls[3];
    }
    public void setEsriURL4(String esriUrl4) { this.esriUrls[3] = esriUrl4; }
    public String getEsriURL5(){
        return this.esriUrls[4];
    }
    public void setEsriURL5(String esriUrl5) {
        this.esriUrls[4] = esriUrl5;
    }
}
