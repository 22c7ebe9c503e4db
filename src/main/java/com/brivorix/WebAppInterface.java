/*
 * Connects a diagram editor page running in a WebView with the native app. Methods marked
 * @JavascriptInterface are the ones page script can call, and they run on the WebView's bridge
 * thread, not the UI thread. Native code supplies state through setPath, setSVGData,
 * setDiagramCallback and reset. The page pulls that state back with getSVG or getSVGData, and its
 * diagramLoaded, editorReady and saveDiagram calls are forwarded to the DiagramCallback, so the
 * callback must be set before the page makes them. Settings come from the default
 * SharedPreferences, where stored integer indexes are mapped through string-array resources.
 */
package com.brivorix;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.PictureDrawable;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.brivorix.eviews.DiagramCallback;
import com.brivorix.formengine.FormEngine;
import com.brivorix.preferences.MapConfigPreferenceHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppInterface {
    Context context;
    WebView webView;
    /**
     * Empty until setPath is called; getSVG reads whatever file this names.
     */
    String path = "";
    DiagramCallback diagramCallback;
    /**
     * Set only by setSVGData and turned into text by getSVGData, so setSVGData must run first.
     */
    private byte[] diagramData;
    /**
     * Built once in the constructor and made non-cancelable, so back presses and outside touches
     * cannot close it.
     */
    private AlertDialog diagramLoadingDialog;

    /**
     * Both lists are replaced with new instances on every fillSymbols call: symbols holds the
     * saved list if there is one, otherwise the defaults, and symbolsDefault always holds the
     * asset copy.
     */
    ArrayList<JSONObject> symbols;
    ArrayList<JSONObject> symbolsDefault;

    public WebAppInterface(Context c, WebView webView) {
        this.context = c;
        this.webView = webView;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle("Loading");
        alertDialogBuilder.setMessage("Pleas wait...");
        alertDialogBuilder.setCancelable(false);
        diagramLoadingDialog = alertDialogBuilder.create();
    }
    public void setDiagramCallback(DiagramCallback cb) {
        this.diagramCallback = cb;
    }

    /**
     * Reads the whole file with FileUtils' default charset and returns "" on any exception,
     * including a null path, so an empty result can mean either an empty file or a failed read.
     */
    public String readFile(String path) {
        String contents = "";

        try {
            contents = FileUtils.readFileToString(new File(path));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contents;
    }
    /**
     * Overwrites the file with the string's bytes in the platform default charset; failures are
     * only logged.
     */
    private void saveFile(String path, String data) {
        File file = new File(path);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            IOUtils.write(data.getBytes(), fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    public void setPath(String path) {
        this.path = path;
    }

    public void reset() {
        // Runs the page's newDiagram() through a javascript: URL; WebView methods must be called
        // on the UI thread.
        webView.loadUrl("javascript:newDiagram()");
    }


    @JavascriptInterface
    public String getLocation() {
        // Returns null when FormEngine has no location or JSON building fails, otherwise a string
        // such as {"latitude":1.5,"longitude":2.5,"description":""}.
        Location loc = FormEngine.getInstance().getLocation();
        if (null != loc) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("latitude", loc.getLatitude());
                obj.put("longitude", loc.getLongitude());
                // The description comes from the location's "name" extra and is an empty string
                // when that extra, or the whole extras bundle, is absent.
                obj.put("description", loc.getExtras() != null ? loc.getExtras().getString("name", "") : "");
                return obj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void setSVGData(byte[] svgData) {
        this.diagramData = svgData;
    }

    @JavascriptInterface
    public String requestFeaturesAndPrefs() {
        JSONObject obj = new JSONObject();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String preferencesJSON = prefs.getString("tetonPreferences", "{}");
        String userId = prefs.getString("deviceId", "MobileUser");

        try {
            obj.put("licenseId", "12345678");
            obj.put("features", new JSONArray(
                    Arrays.asList(context.getResources().getString(R.string.teton_features).split(","))));
            obj.put("preferences", preferencesJSON);
            obj.put("productId", context.getResources().getString(R.string.product_id));
            obj.put("userId", userId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    @JavascriptInterface
    public String requestInfo() {
        JSONObject obj = new JSONObject();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String preferencesJSON = prefs.getString("tetonPreferences", "{}");
        String deviceId = prefs.getString("deviceId", "MobileUser");

        try {
            obj.put("userId", deviceId);
            obj.put("features", new JSONArray(
                    Arrays.asList(context.getResources().getString(R.string.teton_features).split(","))));
            obj.put("licenseId", "12345678");
            obj.put("productId", context.getResources().getString(
                    R.string.product_id));
            obj.put("productVersion", "8.0.0.151");
            obj.put("productAcronym", context.getResources().getString(
                    R.string.app_acronym));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    @JavascriptInterface
    public void savePNG(final String data) {
    }

    @JavascriptInterface
    public void savePreferences(String preferencesJSON) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("tetonPreferences", preferencesJSON);
        editor.apply();
    }

    @JavascriptInterface
    public String getSVGData() {
        // Decodes the bytes with the platform default charset.
        return new String(diagramData);
    }

    @JavascriptInterface
    public String getSVG() {
        // Returns "" when path is unset or the file cannot be read.
        return readFile(path);
    }


    @JavascriptInterface
    public void diagramLoaded() {
        // Called by the page on the bridge thread; the callback has to switch to the UI thread
        // itself before it touches views.
        diagramCallback.showDiagram();
    }

    @JavascriptInterface
    public void editorReady() {
        diagramCallback.editorReady();
    }

    /**
     * Fills the bitmap white before drawing, so transparent parts of the picture come out white.
     * The intrinsic width and height must be positive, or createBitmap throws.
     */
    private static Bitmap pictureDrawable2Bitmap(PictureDrawable pictureDrawable) {
        Bitmap bitmap = Bitmap.createBitmap(pictureDrawable.getIntrinsicWidth(), pictureDrawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawRGB(255, 255, 255);
        canvas.drawPicture(pictureDrawable.getPicture());
        return bitmap;
    }

    @JavascriptInterface
    public void saveDiagram(String svg, String mobiledct) {
        try {
            // mobiledct arrives as Base64 text and is decoded to bytes for the callback. Bad
            // Base64 throws IllegalArgumentException, and it is caught below together with any
            // exception from the callback, so the page gets no failure signal.
            diagramCallback.saveDiagram(svg, Base64.decode(mobiledct, Base64.DEFAULT));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the asset read or a JSON parse fails, the exception is logged and the lists keep whatever
     * was added before the failure.
     */
    private void fillSymbols() {
        JSONArray defaultSymbols;
        symbolsDefault = new ArrayList<JSONObject>();
        symbols = new ArrayList<JSONObject>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            defaultSymbols = Utilities.getJsonArrayFromAssets(context.getAssets(),"resources/SymbolCollections.txt");

            for (int i = 0; i < defaultSymbols.length(); i++) {
                symbolsDefault.add(defaultSymbols.getJSONObject(i));
            }
            // A missing entry defaults to "[]", so a list that was never saved and a saved empty
            // list both fall back to the asset defaults.
            JSONArray savedSymbols = new JSONArray(prefs.getString(context.getString(R.string.symbols_list), "[]"));
            if (savedSymbols.length() == 0) {
                for (int i = 0; i < defaultSymbols.length(); i++) {
                    symbols.add(defaultSymbols.getJSONObject(i));
                }
            } else {
                for (int i = 0; i < savedSymbols.length(); i++) {
                    symbols.add(savedSymbols.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public String getGisConfig() {
        String gisConfigString = "";
        try {
            // A JSONException leaves the result as "".
            gisConfigString = new MapConfigPreferenceHolder().getTetonConfig();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return gisConfigString;

    }

    @JavascriptInterface
    public String getUom() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // With no stored value, index 1 is used, which selects the second entry of the values
        // array.
        int uom = prefs.getInt(context.getString(R.string.unit_of_measurement),1);
        return context.getResources().getStringArray(R.array.unit_of_measurement_values)[uom];
    }

    @JavascriptInterface
    public String getLaneWidth() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int uom = prefs.getInt(context.getString(R.string.unit_of_measurement),1);
        // uom chooses which of three arrays is used and laneWidth indexes into it. With nothing
        // stored, uom 1 and index 0 give the first entry of lane_width_options_1; any uom other
        // than 0, 1 or 2 yields "".
        int laneWidth = prefs.getInt(context.getString(R.string.lane_width),0);

        switch (uom) {
            case 0:
                return context.getResources().getStringArray(R.array.lane_width_options_0)[laneWidth];

            case 1:
                return context.getResources().getStringArray(R.array.lane_width_options_1)[laneWidth];

            case 2:
                return context.getResources().getStringArray(R.array.lane_width_options_2)[laneWidth];
            default:
                return "";
        }

    }

    @JavascriptInterface
    public String getStrokeWidth() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int uom = prefs.getInt(context.getString(R.string.unit_of_measurement),1);
        // Same scheme as getLaneWidth, but the index comes from the line_width key.
        int strokeWidth = prefs.getInt(context.getString(R.string.line_width),0);

        switch (uom) {
            case 0:
                return context.getResources().getStringArray(R.array.line_width_options_0)[strokeWidth];

            case 1:
                return context.getResources().getStringArray(R.array.line_width_options_1)[strokeWidth];

            case 2:
                return context.getResources().getStringArray(R.array.line_width_options_2)[strokeWidth];
            default:
                return "";
        }

    }

    @JavascriptInterface
    public String getShoulderWidth() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int uom = prefs.getInt(context.getString(R.string.unit_of_measurement),1);
        // Same scheme as getLaneWidth, but it reads the shoulder-width index and arrays.
        int shoulderWidth = prefs.getInt(context.getString(R.string.shoulder_width),0);

        switch (uom) {
            case 0:
                return context.getResources().getStringArray(R.array.shoulder_width_options_0)[shoulderWidth];

            case 1:
                return context.getResources().getStringArray(R.array.shoulder_width_options_1)[shoulderWidth];

            case 2:
                return context.getResources().getStringArray(R.array.shoulder_width_options_2)[shoulderWidth];
            default:
                return "";
        }

    }

    @JavascriptInterface
    public String getStripeWidth() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int uom = prefs.getInt(context.getString(R.string.unit_of_measurement),1);
        // Same scheme as getLaneWidth, but it reads the stripe-width index and arrays.
        int stripeWidth = prefs.getInt(context.getString(R.string.stripe_width),0);

        switch (uom) {
            case 0:
                return context.getResources().getStringArray(R.array.stripe_width_options_0)[stripeWidth];

            case 1:
                return context.getResources().getStringArray(R.array.stripe_width_options_1)[stripeWidth];

            case 2:
                return context.getResources().getStringArray(R.array.stripe_width_options_2)[stripeWidth];
            default:
                return "";
        }

    }

    @JavascriptInterface
    public String getDirOfTravel() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored index defaults to 0, the first entry of direction_of_travel_values.
        int dir = prefs.getInt(context.getString(R.string.direction_of_travel),0);

        return context.getResources().getStringArray(R.array.direction_of_travel_values)[dir];

    }

    @JavascriptInterface
    public String getExcludedSymbols() {
        String excludedSymbols = "[";
        // Counts the ids written so far, so a comma goes only between entries and an empty result
        // is "[]".
        int c=0;
        fillSymbols();
        for (int i=0; i < symbols.size(); i++) {
            JSONObject o = symbols.get(i);
            if (!o.optBoolean("default")) {
                if (c>0) {
                    excludedSymbols += ",";
                }
                excludedSymbols += "\"";
                excludedSymbols += o.optString("id");
                excludedSymbols += "\"";
                c++;
            }

        }
        excludedSymbols += "]";
        return excludedSymbols;
    }

    @JavascriptInterface
    public void showToast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

}
