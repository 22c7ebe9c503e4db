/*
 * Robolectric tests for the location features of a casebook opened from the Site Survey template.
 * They cover an address field that searches a local geocoding server, a geo-location element and
 * an MGRS element filled by typing or by simulated GPS fixes, and a reverse lookup that fills the
 * address field after a fix. Further tests call the MGRS converter, the Esri geocoder and the map
 * preferences' choice of geocoder directly. Each UI test first writes geocoder preferences through
 * geocodeWith, then drives views with clicks and text changes, polling with AppRun.waitFor before
 * asserting. Results are read back from the form JSON through valueOf and from FormEngine's shared
 * location.
 */
package com.brivorix;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivorix.eviews.ElementGeoLocation;
import com.brivorix.eviews.ElementMGRS;
import com.brivorix.eviews.GeoLocationDialog;
import com.brivorix.eviews.MGRSDialog;
import com.brivorix.formengine.FormEngine;
import com.brivorix.formengine.fields.FormField;
import com.brivorix.formengine.fields.LocationField;
import com.brivorix.geocoding.BingGeocoder;
import com.brivorix.geocoding.EsriGeocoder;
import com.brivorix.geocoding.GoogleGeocoder;
import com.brivorix.preferences.MapConfigPreferenceHolder;
import com.brivorix.worldwind.geom.coords.MGRSCoordConverter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Locale;

import geocoder.GeocoderServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeoTest {

    /**
     * Display name the geocoding server returns for the reverse lookup near the simulated fix; it
     * is checked both in the address input and in the extras of FormEngine's location.
     */
    private static final String REDLANDS = "380 New York St, Redlands, CA, 92373";

    private GeocoderServer server;

    /**
     * Each test gets its own server, stopped afterwards, so the replies one test causes never leak
     * into the next.
     */
    @Before
    public void startGeocoder() throws Exception {
        server = GeocoderServer.start(0);
    }

    @After
    public void stopGeocoder() {
        server.stop();
    }

    @Test
    public void siteFormCapturesSearchesAndConvertsPositions() throws Exception {
        // Only Esri geocoding is enabled and aimed at the local server, and the GPS provider is
        // switched on so that the fixes simulated below reach the dialogs.
        MainActivity main = AppRun.newCasebook("Site Survey");
        geocodeWith(true, false, false, server.baseUrl());
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        ElementGeoLocation geo = main.findViewById(R.id.geolocation);
        // find walks the view tree depth-first and returns the first LocationField, which is the
        // address field linked to the geo-location element.
        LocationField address = find(main.getWindow().getDecorView(), LocationField.class);
        EditText addressInput = address.findViewById(R.id.input);

        // an address with no match leaves no position
        addressInput.setText("12 Nowhere Lane");
        address.findViewById(R.id.search).performClick();
        // A search with no match changes nothing visible, so a new entry under LocationField.TAG
        // is the only sign that the search has finished.
        AppRun.waitFor(() -> !ShadowLog.getLogsForTag(LocationField.TAG).isEmpty());
        assertEquals("12 Nowhere Lane", addressInput.getText().toString());
        assertFalse(valueOf(geo).has("latitude"));
        assertNull(FormEngine.getInstance().getLocation());

        // GPS capture, then the address of the nearest place in the linked location field
        geo.findViewById(R.id.useHardware).performClick();
        // The click on useHardware opened this dialog, so it is the latest one shown.
        GeoLocationDialog geoDialog = (GeoLocationDialog) ShadowDialog.getLatestDialog();
        fix(34.0560, -117.1950, 6f);
        // The fix latitude 34.0560 is displayed without its trailing zero, as "34.056".
        assertEquals("34.056", ((TextView) geoDialog.findViewById(R.id.latitude)).getText().toString());
        geoDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the dialog stores the fix and starts a reverse lookup that fills the linked
        // address input asynchronously, so the test waits for the exact name.
        AppRun.waitFor(() -> addressInput.getText().toString().equals(REDLANDS));
        JSONObject position = valueOf(geo);
        assertEquals(34.056, position.getDouble("latitude"), 1e-9);
        assertEquals(-117.195, position.getDouble("longitude"), 1e-9);
        assertEquals(6.0, position.getDouble("accuracy"), 1e-9);
        assertEquals(REDLANDS, FormEngine.getInstance().getLocation().getExtras().getString("name"));

        // typed coordinates are stored
        ((EditText) geo.findViewById(R.id.latitude)).setText("34.5");
        // Typing a coordinate updates the stored value at once, with no wait needed.
        assertEquals(34.5, valueOf(geo).getDouble("latitude"), 1e-9);

        // several hits: a spinner to choose from; the chosen place is FormEngine's location
        Spinner spinner = address.findViewById(R.id.spinner);
        addressInput.setText("100 Main St");
        address.findViewById(R.id.search).performClick();
        AppRun.waitFor(() -> spinner.getVisibility() == View.VISIBLE);
        assertEquals(4, spinner.getAdapter().getCount());
        spinner.setSelection(2);
        // Choosing position 2 moves FormEngine's location to that hit; exact equality means the
        // stored latitude must be the parsed reply value 33.9819 itself.
        AppRun.waitFor(() -> FormEngine.getInstance().getLocation() != null
                && FormEngine.getInstance().getLocation().getLatitude() == 33.9819);
        assertEquals("100 Main St, Riverside, CA, 92501", addressInput.getText().toString());
        assertEquals(33.9819, valueOf(geo).getDouble("latitude"), 1e-9);

        // one hit fills the field
        address.findViewById(R.id.clear).performClick();
        addressInput.setText("1600 pennsylvania ave");
        address.findViewById(R.id.search).performClick();
        AppRun.waitFor(() -> addressInput.getText().toString().startsWith("1600 Pennsylvania Ave NW"));
        assertEquals(38.8977, FormEngine.getInstance().getLocation().getLatitude(), 1e-9);
        assertEquals(View.GONE, spinner.getVisibility());

        // MGRS typed in shows latitude and longitude
        ElementMGRS mgrs = main.findViewById(R.id.mgrs);
        // The parts are typed in order, and latitude and longitude only appear once all four make
        // a complete grid reference; the 1e-4 tolerance allows for conversion rounding.
        typeMgrs(mgrs, "11S", "MT", "81948", "68426");
        assertEquals(34.0564, Double.parseDouble(text(mgrs, R.id.latitude)), 1e-4);
        assertEquals(-117.1956, Double.parseDouble(text(mgrs, R.id.longitude)), 1e-4);
        // a square typed half-way drops the stored position
        ((EditText) mgrs.findViewById(R.id.sqId)).setText("M");
        assertFalse(valueOf(mgrs).has("latitude") || valueOf(mgrs).has("longitude"));
        assertEquals("", text(mgrs, R.id.latitude) + text(mgrs, R.id.longitude));

        // MGRS from GPS: 8 m accuracy gives four digits
        mgrs.findViewById(R.id.useHardware).performClick();
        MGRSDialog mgrsDialog = (MGRSDialog) ShadowDialog.getLatestDialog();
        // With 8 m accuracy the dialog shows four digits each for easting and northing, which is a
        // 10 m grid resolution.
        fix(34.0560, -117.1950, 8f);
        assertEquals("11SMT 8200 6838", ((TextView) mgrsDialog.findViewById(R.id.mgrs)).getText().toString());
        mgrsDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> !mgrsDialog.isShowing());
        // After OK the reference is split into the four inputs: zone, square, easting, northing.
        assertEquals("11S MT 8200 6838", text(mgrs, R.id.gzd) + " " + text(mgrs, R.id.sqId) + " "
                + text(mgrs, R.id.easting) + " " + text(mgrs, R.id.northing));
        // The stored latitude is the exact fix value 34.056 and not one recomputed from the 10 m
        // grid square, as the 1e-9 tolerance shows.
        assertEquals(34.056, valueOf(mgrs).getDouble("latitude"), 1e-9);
        assertEquals("34.056", text(mgrs, R.id.latitude));

        // Photos + then - shows the forms again, here where the decimal mark is a comma
        Locale locale = Locale.getDefault();
        // Under a German locale decimals are written with a comma; the old default is restored in
        // finally so later tests are not affected.
        Locale.setDefault(Locale.GERMANY);
        try {
            // Adding and then removing a form on row 3 rebuilds the form views, so the fields are
            // drawn again under the new locale.
            sideRow(main, 3, R.id.addFormImageView);
            sideRow(main, 3, R.id.removeFormImageView);
            // the MGRS position from the GPS fix is kept
            ElementMGRS shown = main.findViewById(R.id.mgrs);
            assertEquals(34.056, valueOf(shown).getDouble("latitude"), 1e-9);
            // The MGRS element's latitude text keeps its dot even under this locale.
            assertEquals("34.056", text(shown, R.id.latitude));
            // an edited coordinate, shown with a comma, is stored
            EditText lat = main.findViewById(R.id.geolocation).findViewById(R.id.latitude);
            String before = lat.getText().toString();
            assertTrue(before.contains(","));
            lat.append("7");
            // For instance "38,8977" becomes "38,89777" after the append, and the stored latitude
            // must then be 38.89777, parsed as if the comma were a dot.
            assertEquals(Double.parseDouble(before.replace(',', '.') + "7"), valueOf(lat).getDouble("latitude"), 1e-9);
        } finally {
            Locale.setDefault(locale);
        }
    }

    /**
     * Both a reply whose body breaks off and a server that never replies must end in an error
     * logged under LocationField.TAG, for a forward search and for the reverse lookup after a fix.
     */
    @Test
    public void aReplyCutOffOrNeverSentIsReportedAsAnError() throws Exception {
        // Port 0 lets the system pick a free loopback port; closing the sockets at the end of
        // try-with-resources makes accept throw and so ends the reply thread.
        try (ServerSocket cutOff = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
             ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // each reply breaks off inside its body; the silent server accepts and never answers
            new Thread(() -> {
                try {
                    // Serves connections one after another until the socket is closed; the
                    // IOException that closing causes is swallowed on purpose.
                    while (true) try (Socket s = cutOff.accept()) {
                        BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        while (!request.readLine().isEmpty()) ;
                        // The chunk header announces 0x40, that is 64, bytes but only five follow
                        // before the socket is closed, so the body breaks off partway through.
                        s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n40\r\n{\"x\":".getBytes());
                    }
                } catch (IOException closed) {}
            }).start();
            MainActivity main = AppRun.newCasebook("Site Survey");
            shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            LocationField address = find(main.getWindow().getDecorView(), LocationField.class);
            // Nothing is ever accepted from silent, so a connection can be made to it but nothing
            // is read or written back.
            for (ServerSocket s : new ServerSocket[] {cutOff, silent}) {
                geocodeWith(true, false, false, "http://127.0.0.1:" + s.getLocalPort());
                // The log count is taken before each search so the wait needs at least one new
                // error from this attempt.
                int errors = ShadowLog.getLogsForTag(LocationField.TAG).size();
                ((EditText) address.findViewById(R.id.input)).setText("100 Main St");
                address.findViewById(R.id.search).performClick();
                AppRun.waitFor(() -> ShadowLog.getLogsForTag(LocationField.TAG).size() > errors);
            }
            // the nearest place to a GPS fix
            geocodeWith(true, false, false, "http://127.0.0.1:" + cutOff.getLocalPort());
            int errors = ShadowLog.getLogsForTag(LocationField.TAG).size();
            main.findViewById(R.id.geolocation).findViewById(R.id.useHardware).performClick();
            GeoLocationDialog geoDialog = (GeoLocationDialog) ShadowDialog.getLatestDialog();
            fix(34.0560, -117.1950, 6f);
            geoDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppRun.waitFor(() -> ShadowLog.getLogsForTag(LocationField.TAG).size() > errors);
        }
    }

    /**
     * Angles go in as radians; each conversion returns 0 on success or an error code, and
     * getMGRSString gives the last result.
     */
    @Test
    public void mgrsConvertsBothWays() {
        MGRSCoordConverter c = new MGRSCoordConverter();
        assertEquals(0, c.convertGeodeticToMGRS(0, 0, 5));
        assertEquals("31NAA 66021 00000", c.getMGRSString());
        // digits are cut, not rounded; precision 0 is the 100 km square
        assertEquals(0, c.convertGeodeticToMGRS(Math.toRadians(34.0564), Math.toRadians(-117.1956), 4));
        // Digits are truncated: easting 81948 becomes 8194, not 8195, and northing 68426 becomes
        // 6842, not 6843.
        assertEquals("11SMT 8194 6842", c.getMGRSString());
        assertEquals(0, c.convertGeodeticToMGRS(Math.toRadians(34.0564), Math.toRadians(-117.1956), 0));
        assertEquals("11SMT", c.getMGRSString());
        // Norway's wide zone, and longitudes past 180 wrap round
        assertEquals(0, c.convertGeodeticToMGRS(Math.toRadians(60), Math.toRadians(5.5), 2));
        // At 60°N, 5.5°E the ordinary six-degree rule would give zone 31, but the Norway exception
        // widens zone 32 in band V.
        assertEquals("32VLM 04 56", c.getMGRSString());
        assertEquals(0, c.convertGeodeticToMGRS(Math.toRadians(10), Math.toRadians(359), 1));
        // 359° is treated as -1°, and floor((-1 + 180) / 6) + 1 = 30.
        assertTrue(c.getMGRSString().startsWith("30P"));
        // 85° lies beyond the 84°N limit of the UTM bands, and precision 6 is beyond the largest
        // allowed value of 5.
        assertEquals(MGRSCoordConverter.MGRS_LAT_ERROR, c.convertGeodeticToMGRS(Math.toRadians(85), 0, 5));
        assertEquals(MGRSCoordConverter.MGRS_PRECISION_ERROR, c.convertGeodeticToMGRS(0, 0, 6));

        assertEquals(0, c.convertMGRSToGeodetic("11SMT 81948 68426"));
        assertEquals(34.0564, Math.toDegrees(c.getLatitude()), 2e-5);
        assertEquals(-117.1956, Math.toDegrees(c.getLongitude()), 2e-5);
        // Lower-case letters and an unspaced string are accepted too.
        assertEquals(0, c.convertMGRSToGeodetic("31naa6602100000"));
        assertEquals(0, Math.toDegrees(c.getLatitude()), 1e-5);
        assertEquals(0, Math.toDegrees(c.getLongitude()), 1e-5);
        // Strings missing the zone, the square or the full digit pairs are rejected; the message
        // argument names the failing input.
        for (String halfTyped : new String[] {"11S", "11SM", "11SMT12345", "MT1234"})
            assertEquals(halfTyped, MGRSCoordConverter.MGRS_STRING_ERROR, c.convertMGRSToGeodetic(halfTyped));
    }

    @Test
    public void esriGeocoderReadsTheServiceReplies() throws Exception {
        EsriGeocoder esri = new EsriGeocoder(server.baseUrl());

        // executeGeocodeQuery takes coordinates and returns the nearest address, with the name in
        // the Location extras.
        List<Location> nearest = esri.executeGeocodeQuery("38.89", "-77.03");
        assertEquals(1, nearest.size());
        assertEquals("1600 Pennsylvania Ave NW, Washington, DC, 20500", nearest.get(0).getExtras().getString("name"));
        assertEquals(38.8977, nearest.get(0).getLatitude(), 1e-9);
        assertEquals(-77.0365, nearest.get(0).getLongitude(), 1e-9);
        try {
            // An error reply from the service raises an exception with this fixed message instead
            // of returning an empty list.
            esri.executeGeocodeQuery("0", "0");
            fail("an error reply has no address");
        } catch (Exception e) {
            assertEquals("No location returned from geocoding service.", e.getMessage());
        }

        // the search goes out under the parameter name the service advertises
        List<Location> found = esri.executeReverseGeocodeQuery("100 Main St, Springfield");
        assertEquals(1, found.size());
        assertEquals(39.8017, found.get(0).getLatitude(), 1e-9);
        assertEquals(-89.6436, found.get(0).getLongitude(), 1e-9);
        // A lower-case query gives three hits; a query with no match gives an empty list rather
        // than an exception.
        assertEquals(3, esri.executeReverseGeocodeQuery("100 main st").size());
        assertTrue(esri.executeReverseGeocodeQuery("12 Nowhere Lane").isEmpty());
    }

    /**
     * Bing wins over Esri and Esri over Google; with nothing enabled Esri is still chosen.
     */
    @Test
    public void mapConfigurationChoosesTheGeocoder() throws Exception {
        geocodeWith(true, true, true, server.baseUrl());
        assertTrue(new MapConfigPreferenceHolder().getConfiguredGeoCoder() instanceof BingGeocoder);
        geocodeWith(true, false, true, server.baseUrl());
        assertTrue(new MapConfigPreferenceHolder().getConfiguredGeoCoder() instanceof EsriGeocoder);
        geocodeWith(false, false, true, "");
        assertTrue(new MapConfigPreferenceHolder().getConfiguredGeoCoder() instanceof GoogleGeocoder);
        geocodeWith(false, false, false, "");
        assertTrue(new MapConfigPreferenceHolder().getConfiguredGeoCoder() instanceof EsriGeocoder);
    }

    /**
     * All four settings are written together and saved, so each call fully replaces the
     * configuration of the one before.
     */
    private static void geocodeWith(boolean esri, boolean bing, boolean google, String esriUrl) throws Exception {
        MapConfigPreferenceHolder prefs = new MapConfigPreferenceHolder();
        prefs.setEsriGeoEnabled(esri);
        prefs.setEsriGeoUrl(esriUrl);
        prefs.setBingGeoEnabled(bing);
        prefs.setGoogleGeoEnabled(google);
        prefs.save();
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Both wall time and elapsed realtime are set so that Android treats the location as complete;
     * the waitFor with a true condition lets queued delivery run before the caller reads the
     * dialog.
     */
    private static void fix(double lat, double lon, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(l);
        AppRun.waitFor(() -> true);
    }

    /**
     * Each setText may trigger a conversion; only once the last part is in does the reference
     * become complete.
     */
    private static void typeMgrs(View mgrs, String gzd, String sq, String easting, String northing) {
        ((EditText) mgrs.findViewById(R.id.gzd)).setText(gzd);
        ((EditText) mgrs.findViewById(R.id.sqId)).setText(sq);
        ((EditText) mgrs.findViewById(R.id.easting)).setText(easting);
        ((EditText) mgrs.findViewById(R.id.northing)).setText(northing);
    }

    /** Clicks a button on this row of the side list. */
    private static void sideRow(MainActivity main, int row, int button) {
        // row is the index of a child of the list view, so the row must currently be laid out.
        main.getListView().getChildAt(row).findViewById(button).performClick();
        AppRun.waitFor(() -> true);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The stored value of the field that holds this view. */
    private static JSONObject valueOf(View v) {
        // Climbs the parents until the enclosing FormField; optJSONObject gives null when no value
        // has been stored yet.
        while (!(v instanceof FormField))
            v = (View) v.getParent();
        return ((FormField) v).getField().getJson().optJSONObject("value_object");
    }

    /**
     * Depth-first and pre-order, so the root itself is tried first; returns null when nothing
     * matches.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
