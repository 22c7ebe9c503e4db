/*
 * Robolectric tests that drive the settings screen (the MainActivity opened by the start screen's
 * settings button), the server preference dialog and the map configuration screen by clicking
 * their real views, then read the results back through WebAppInterface, the preference holders and
 * the default SharedPreferences. ActivityController moves each activity through its lifecycle.
 * Each screen is paused and stopped before the next one is built, and the stored values are only
 * checked after those steps. AppRun supplies the start, follow, new-casebook and wait steps. The
 * pick and switches helpers select spinner rows and gather the form switches from both panels.
 */
package com.brivorix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.brivorix.geocoding.BingGeocoder;
import com.brivorix.preferences.ExplorerPreferenceHolder;
import com.brivorix.preferences.MapConfigPreferenceHolder;
import com.brivorix.utils.CasebookLoader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * RobolectricTestRunner gives each test a fresh simulated application, so preferences written in
 * one test are not seen by the next.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * End-to-end check: values set on the settings, server and map screens must be stored, shown
     * again when the settings screen is reopened, and used by the web bridge, the new-casebook
     * menu and the casebook itself.
     */
    @Test
    public void settingsMapAndServerAreStoredShownAgainAndRead() throws Exception {
        StartActivity start = AppRun.start();
        start.findViewById(R.id.buttonSettings).performClick();
        // Builds the next started intent through a controller rather than AppRun.follow, because
        // this test pauses, stops and restarts the settings screen several times.
        ActivityController<MainActivity> mainCtl = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup();
        MainActivity main = mainCtl.get();

        ((SeekBar) main.findViewById(R.id.labelFontSizeSeekBar)).setProgress(22 - 8);
        assertEquals(22f, ((TextView) main.findViewById(R.id.labelFontSizeText)).getTextSize(), 0.01);
        // Unit position 0 is read back as "ft". After that unit is chosen, lane width position 2
        // is "12", direction position 2 is "South" (sent as "S"), and editor version position 2 is
        // "Version 7.6" (stored on the casebook as "V7.6").
        pick(main, R.id.unit_of_measurement, 0);
        pick(main, R.id.lane_width, 2);
        pick(main, R.id.direction_of_travel, 2);
        pick(main, R.id.editor_version, 2);
        // Clicking toggles the "Site Survey" switch; the reopened screen expects only "Crash
        // Report" on, so this click turns Site Survey off.
        for (SwitchCompat s : switches(main)) if (s.getText().equals("Site Survey")) s.performClick();
        main.findViewById(R.id.symbolsButton).performClick();
        // Select-none in the symbols dialog leaves every symbol group excluded; all five are
        // expected back from getExcludedSymbols.
        ShadowDialog.getLatestDialog().findViewById(R.id.symbols_select_none_button).performClick();
        ShadowDialog.getLatestDialog().dismiss();

        main.findViewById(R.id.serverButton).performClick();
        // The settings screen is paused and stopped before the server screen is built, as a real
        // launch would do.
        mainCtl.pause().stop();
        PreferenceActivity server = (PreferenceActivity) AppRun.follow(main);
        // Clicking the first preference row opens the server dialog, which becomes the latest
        // dialog.
        server.getListView().performItemClick(null, 0, 0);
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.explorer_services_server)).setText("127.0.0.1");
        ((EditText) dlg.findViewById(R.id.explorer_user_id)).setText("officer");
        // The positive button stores the server and user typed here; both are read back from
        // shared preferences further down.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Brings the settings screen back to the front after the server screen.
        mainCtl.restart().start().resume();

        main.findViewById(R.id.mapButton).performClick();
        mainCtl.pause().stop();
        ActivityController<MapConfigActivity> mapCtl = Robolectric.buildActivity(MapConfigActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ((EditText) mapCtl.get().findViewById(R.id.esriGeoUrl)).setText("http://127.0.0.1:8080/geo");
        // The geo URL is typed before esriGeoSwitch is clicked; the final check finds this URL in
        // the stored GIS config.
        mapCtl.get().findViewById(R.id.esriGeoSwitch).performClick();
        ((EditText) mapCtl.get().findViewById(R.id.bingMapKey)).setText("map-key");
        ((EditText) mapCtl.get().findViewById(R.id.esriURL1)).setText("http://127.0.0.1:8080/tiles");
        // bingMapSwitch and esriCustomMapSwitch are each clicked once after their text fields are
        // filled. The reopened screen and the stored holder both report these layers off.
        mapCtl.get().findViewById(R.id.bingMapSwitch).performClick();
        mapCtl.get().findViewById(R.id.esriCustomMapSwitch).performClick();
        // Stopping the map screen writes its configuration, which the reopened screen and
        // MapConfigPreferenceHolder then read.
        mapCtl.pause().stop();
        mainCtl.restart().start().resume();
        // Reopened untouched, the layers switched off stay off
        main.findViewById(R.id.mapButton).performClick();
        mainCtl.pause().stop();
        mapCtl = Robolectric.buildActivity(MapConfigActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertFalse(((CheckBox) mapCtl.get().findViewById(R.id.bingMapSwitch)).isChecked()
                || ((CheckBox) mapCtl.get().findViewById(R.id.esriCustomMapSwitch)).isChecked());
        mapCtl.pause().stop();
        // The stored holder agrees with the reopened screen, not only the checkboxes.
        assertFalse(new MapConfigPreferenceHolder().isBingMapEnabled());
        mainCtl.restart().start().resume();
        // Leaving the settings screen comes before the stored values are read through
        // WebAppInterface.
        main.onBackPressed();

        WebAppInterface web = new WebAppInterface(main, null);
        assertEquals("ft", web.getUom());
        assertEquals("12", web.getLaneWidth());
        assertEquals("S", web.getDirOfTravel());
        // Select-none excluded all five groups, and they come back in this order.
        assertEquals("[\"vehicles\",\"roads\",\"signs\",\"people\",\"buildings\"]", web.getExcludedSymbols());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
        // Server settings are kept as one string under the explorer_settings key and parsed by the
        // holder; "" is the fallback when the key is missing.
        ExplorerPreferenceHolder stored = new ExplorerPreferenceHolder(sp.getString(main.getString(R.string.explorer_settings), ""));
        assertEquals("127.0.0.1", stored.getServicesServer());
        assertEquals("officer", stored.getUserId());

        start.findViewById(R.id.buttonSettings).performClick();
        // A second settings screen, built through the start button, must restore every choice from
        // storage.
        MainActivity again = (MainActivity) AppRun.follow(start);
        assertEquals(14, ((SeekBar) again.findViewById(R.id.labelFontSizeSeekBar)).getProgress());
        assertEquals("12", ((Spinner) again.findViewById(R.id.lane_width)).getSelectedItem());
        assertEquals("South", ((Spinner) again.findViewById(R.id.direction_of_travel)).getSelectedItem());
        assertEquals("Version 7.6", ((Spinner) again.findViewById(R.id.editor_version)).getSelectedItem());
        // Every switch other than "Crash Report" must be off, including the Site Survey switch
        // turned off above.
        for (SwitchCompat s : switches(again)) assertEquals(s.getText().equals("Crash Report"), s.isChecked());
        again.onBackPressed();

        // The new-casebook popup lists only forms whose switch is on; with Site Survey off, "Crash
        // Report" is the single entry.
        start.findViewById(R.id.buttonNewCasebook).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListAdapter menu = ((ListView) popup.getContentView()).getAdapter();
        assertEquals(1, menu.getCount());
        assertEquals("Crash Report", menu.getItem(0).toString());
        popup.dismiss();
        MainActivity forms = AppRun.newCasebook(start, "Crash Report");
        // The editor version chosen in the spinner ("Version 7.6") is stored on the new casebook
        // as "V7.6".
        assertEquals("V7.6", CasebookLoader.getCasebook().getEditorVersion());
        // The first label of the form is a header: 1.2 times the label size.
        assertEquals(22 * 1.2f, ((TextView) forms.findViewById(R.id.label)).getTextSize(), 0.01);
        // getTetonConfig returns JSON in which geoCodeScheme.options.url holds the geo URL entered
        // on the map screen.
        JSONObject gis = new JSONObject(new MapConfigPreferenceHolder().getTetonConfig());
        assertEquals("http://127.0.0.1:8080/geo", gis.getJSONObject("geoCodeScheme").getJSONObject("options").getString("url"));
    }

    /**
     * At most one geocoder switch can be checked; the bingGeoSwitch refuses to turn on while its
     * key field is empty, and stored conflicting flags load back with only one geocoder on.
     */
    @Test
    public void atMostOneGeocoderIsOnAndBingNeedsItsKey() throws Exception {
        ActivityController<MapConfigActivity> ctl = Robolectric.buildActivity(MapConfigActivity.class).setup();
        MapConfigActivity map = ctl.get();
        CheckBox bing = map.findViewById(R.id.bingGeoSwitch);
        CheckBox google = map.findViewById(R.id.googleGeoSwitch);
        CheckBox esri = map.findViewById(R.id.esriGeoSwitch);

        // With no key typed, the click leaves bingGeoSwitch unchecked.
        bing.performClick();
        assertFalse(bing.isChecked());
        ((EditText) map.findViewById(R.id.bingGeoKey)).setText("bing-key");
        ((EditText) map.findViewById(R.id.googleGeoKey)).setText("google-key");
        bing.performClick();
        // Turning googleGeoSwitch on turns bingGeoSwitch off; each later click likewise clears the
        // one checked before it.
        google.performClick();
        assertFalse(bing.isChecked());
        assertTrue(google.isChecked());
        esri.performClick();
        assertFalse(google.isChecked());
        bing.performClick();
        assertFalse(esri.isChecked());
        assertTrue(bing.isChecked());
        // Stopping the screen stores the geocoder choice that the holder reads next.
        ctl.pause().stop();

        MapConfigPreferenceHolder stored = new MapConfigPreferenceHolder();
        // With only bingGeoSwitch left on, the stored config yields a BingGeocoder.
        assertTrue(stored.getConfiguredGeoCoder() instanceof BingGeocoder);
        // Writes google and esri as enabled beside bing directly through the holder. The reopened
        // screen still shows only bingGeoSwitch checked, so loading keeps a single geocoder.
        stored.setGoogleGeoEnabled(true);
        stored.setEsriGeoEnabled(true);
        stored.save();
        MapConfigActivity reopened = Robolectric.buildActivity(MapConfigActivity.class).setup().get();
        assertTrue(((CheckBox) reopened.findViewById(R.id.bingGeoSwitch)).isChecked());
        assertFalse(((CheckBox) reopened.findViewById(R.id.googleGeoSwitch)).isChecked());
        assertFalse(((CheckBox) reopened.findViewById(R.id.esriGeoSwitch)).isChecked());
    }

    /**
     * A map layer switch turns on with an empty key, and a zoom entry that is not a number is
     * flagged but not stored.
     */
    @Test
    public void emptyLayerKeyAndNonNumberZoomAreHandledAsTheCodeDoes() throws Exception {
        ActivityController<MapConfigActivity> ctl = Robolectric.buildActivity(MapConfigActivity.class).setup();
        MapConfigActivity map = ctl.get();
        map.findViewById(R.id.bingMapSwitch).performClick();
        EditText zoom = map.findViewById(R.id.esriCustomZoom);
        zoom.setText("abc");
        // The field shows an error as soon as "abc" is typed.
        assertNotNull(zoom.getError());
        ctl.pause().stop();

        MapConfigPreferenceHolder stored = new MapConfigPreferenceHolder();
        assertTrue(stored.isBingMapEnabled());
        assertEquals("", stored.getBingMapKey());
        // The non-number zoom is not stored; the stored zoom stays 19, and the reopened field
        // shows "19".
        assertEquals(19, stored.getEsriCustomZoom());
        MapConfigActivity reopened = Robolectric.buildActivity(MapConfigActivity.class).setup().get();
        assertTrue(((CheckBox) reopened.findViewById(R.id.bingMapSwitch)).isChecked());
        assertEquals("19", ((EditText) reopened.findViewById(R.id.esriCustomZoom)).getText().toString());
    }

    /**
     * A stored map config without layerUrls still opens the map screen, while a config whose
     * geoCodeScheme cannot be read closes it with a toast.
     */
    @Test
    public void mapScreenOpensOnAStoredLayerWithoutUrlsAndClosesOnAnUnreadableConfig() {
        MainActivity main = AppRun.openFromStart(R.id.buttonSettings);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
        // The replace drops the layerUrls array and raises maxZoomLevel from 19 to 21. commit
        // writes synchronously, before the map button is clicked.
        sp.edit().putString("mapConfig", main.getString(R.string.default_map_config)
                .replace("\"maxZoomLevel\":19,\"layerUrls\":[\"\",\"\",\"\",\"\",\"\"]", "\"maxZoomLevel\":21")).commit();
        main.findViewById(R.id.mapButton).performClick();
        MapConfigActivity map = (MapConfigActivity) AppRun.follow(main);
        assertEquals("21", ((EditText) map.findViewById(R.id.esriCustomZoom)).getText().toString());
        // With no layerUrls stored, the first URL field opens empty instead of failing.
        assertEquals("", ((EditText) map.findViewById(R.id.esriURL1)).getText().toString());

        // geoCodeScheme as an array, where the earlier config held an object, makes the map screen
        // finish at once with the error toast.
        sp.edit().putString("mapConfig", "{\"geoCodeScheme\":[]}").commit();
        main.findViewById(R.id.mapButton).performClick();
        assertTrue(AppRun.follow(main).isFinishing());
        assertEquals("Error Loading Map Configuration", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Switching the unit swaps the width lists and resets the selections to that unit's defaults,
     * which the web bridge then reports.
     */
    @Test
    public void widthListsFollowTheUnitAndResetToItsDefaults() {
        MainActivity main = AppRun.openFromStart(R.id.buttonSettings);
        Spinner lane = main.findViewById(R.id.lane_width);
        Spinner shoulder = main.findViewById(R.id.shoulder_width);
        // Before any unit is picked, lane width shows "3.0".
        assertEquals("3.0", lane.getSelectedItem());
        pick(main, R.id.unit_of_measurement, 2);
        // Unit position 2 loads lane_width_options_2 into the lane spinner; the shoulder selection
        // resets to "1".
        assertEquals(main.getResources().getStringArray(R.array.lane_width_options_2).length, lane.getCount());
        assertEquals("1", shoulder.getSelectedItem());
        pick(main, R.id.unit_of_measurement, 0);
        // Back on unit 0 the shoulder resets to "4". Nothing else was picked, so the bridge then
        // reads lane "10", shoulder "4" and stripe and stroke "0.5".
        assertEquals("4", shoulder.getSelectedItem());
        main.onBackPressed();

        WebAppInterface web = new WebAppInterface(main, null);
        assertEquals("10", web.getLaneWidth());
        assertEquals("4", web.getShoulderWidth());
        assertEquals("0.5", web.getStripeWidth());
        assertEquals("0.5", web.getStrokeWidth());
    }

    /**
     * Excluded symbols are the groups whose checkboxes are off; the default is people and
     * buildings, and load-default restores it.
     */
    @Test
    public void excludedSymbolsAreTheOnesSwitchedOff() {
        StartActivity start = AppRun.start();
        start.findViewById(R.id.buttonSettings).performClick();
        MainActivity main = (MainActivity) AppRun.follow(start);
        // The same bridge object returns different lists after each change, so it reads current
        // storage on every call.
        WebAppInterface web = new WebAppInterface(main, null);
        assertEquals("[\"people\",\"buildings\"]", web.getExcludedSymbols());

        main.findViewById(R.id.symbolsButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.symbols_select_all_button).performClick();
        AppRun.waitFor(() -> true);
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.lv);
        // After select-all, unchecking row index 2 (signs, third in the order vehicles, roads,
        // signs) makes it the only excluded group.
        rows.getChildAt(2).findViewById(R.id.checkBox1).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        main.onBackPressed();
        assertEquals("[\"signs\"]", web.getExcludedSymbols());

        start.findViewById(R.id.buttonSettings).performClick();
        main = (MainActivity) AppRun.follow(start);
        main.findViewById(R.id.symbolsButton).performClick();
        // Load-default restores the default exclusion of people and buildings.
        ShadowDialog.getLatestDialog().findViewById(R.id.symbols_load_default_button).performClick();
        main.onBackPressed();
        assertEquals("[\"people\",\"buildings\"]", web.getExcludedSymbols());
    }

    /**
     * Selects a spinner row, then calls AppRun.waitFor with an always-true condition, as these
     * tests do after a UI action before reading its effects.
     */
    private static void pick(MainActivity main, int spinnerId, int position) {
        ((Spinner) main.findViewById(spinnerId)).setSelection(position);
        AppRun.waitFor(() -> true);
    }

    /**
     * Collects the left panel's children, then the right panel's. Every child is cast to
     * SwitchCompat, so any other child type throws ClassCastException.
     */
    private static List<SwitchCompat> switches(MainActivity main) {
        List<SwitchCompat> all = new ArrayList<>();
        for (int id : new int[]{R.id.formsLeftPanel, R.id.formsRightPanel}) {
            ViewGroup g = main.findViewById(id);
            for (int i = 0; i < g.getChildCount(); i++) all.add((SwitchCompat) g.getChildAt(i));
        }
        return all;
    }
}
