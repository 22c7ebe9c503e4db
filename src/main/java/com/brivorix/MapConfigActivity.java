/*
 * Edits the map layer and geocoding settings kept in a MapConfigPreferenceHolder through a
 * full-screen form of checkboxes, key and URL fields and a region spinner. The constructor builds
 * the holder, the end of onCreate copies its values into the views, and onStop copies the views
 * back and calls save. Because of that, the form's state is saved each time the screen stops.
 * Listeners wired in onCreate before loading keep the form consistent. The three geocoder
 * checkboxes act as a mutually exclusive group, and typing into an empty key or URL field turns
 * its map checkbox on while emptying it turns it off. Text watchers also fire on programmatic
 * setText, so the order of the loading steps decides which boxes end up checked.
 */
package com.brivorix;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.brivorix.preferences.MapConfigPreferenceHolder;

import org.json.JSONException;

/**
 * While the screen is open the settings live only in mapConfig; the view fields are looked up once
 * in onCreate and read again in onStop.
 */
public class MapConfigActivity extends AppCompatActivity
{
    /**
     * Created in the constructor; onStop uses it without a null check, which is only sound because
     * onCreate finishes the activity when it is null.
     */
    protected MapConfigPreferenceHolder mapConfig;
    private TextView helpText;
    private CheckBox bingGeoSwitch;
    private EditText bingGeoKey;
    private CheckBox googleGeoSwitch;
    private EditText googleGeoKey;
    private CheckBox esriGeoSwitch;
    private EditText esriGeoUrl;
    private CheckBox bingMapSwitch;
    private EditText bingMapKey;
    private CheckBox googleMapSwitch;
    private EditText googleMapKey;
    private CheckBox nearMapSwitch;
    private EditText nearMapKey;
    private Spinner nearMapRegion;
    /**
     * Text of the spinner's current item. It is seeded from the saved region in onCreate and
     * updated by the selection listener, and onStop saves this string rather than reading the
     * spinner.
     */
    private String nearMapRegionSelection;
    private CheckBox esriMapSwitch;
    private CheckBox esriCustomMapSwitch;
    private EditText esriCustomZoom;
    private EditText esriURL1;
    private EditText esriURL2;
    private EditText esriURL3;
    private EditText esriURL4;
    private EditText esriURL5;

    public MapConfigActivity()
    {
        try
        {
            mapConfig = new MapConfigPreferenceHolder();
        }
        catch (JSONException e)
        {
            // A JSONException while building the holder leaves mapConfig null; onCreate then
            // closes the screen.
            mapConfig = null;
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (mapConfig == null)
        {
            // Finishing here skips onStart and onStop, so nothing reads or saves the null holder.
            Toast.makeText(getApplicationContext(), "Error Loading Map Configuration", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Both window calls must come before setContentView, since a window feature cannot be
        // requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.dialog_map_config);

        helpText = findViewById(R.id.mapHelpLink);
        // Without LinkMovementMethod, links in the help text would be drawn but would not respond
        // to taps.
        helpText.setMovementMethod(LinkMovementMethod.getInstance());

        bingGeoSwitch = findViewById(R.id.bingGeoSwitch);
        bingGeoKey = findViewById(R.id.bingGeoKey);

        googleGeoSwitch = findViewById(R.id.googleGeoSwitch);
        googleGeoKey = findViewById(R.id.googleGeoKey);

        esriGeoSwitch = findViewById(R.id.esriGeoSwitch);
        esriGeoUrl = findViewById(R.id.esriGeoUrl);

        bingMapSwitch = findViewById(R.id.bingMapSwitch);
        bingMapKey = findViewById(R.id.bingMapKey);

        googleMapSwitch = findViewById(R.id.googleMapSwitch);
        googleMapKey = findViewById(R.id.googleMapKey);

        nearMapSwitch = findViewById(R.id.nearMapSwitch);
        nearMapKey = findViewById(R.id.nearMapKey);
        nearMapRegion = findViewById(R.id.nearMapRegion);

        esriMapSwitch = findViewById(R.id.esriMapSwitch);
        esriCustomMapSwitch = findViewById(R.id.esriCustomMapSwitch);
        esriCustomZoom = findViewById(R.id.esriCustomZoom);
        esriURL1 = findViewById(R.id.esriURL1);
        esriURL2 = findViewById(R.id.esriURL2);
        esriURL3 = findViewById(R.id.esriURL3);
        esriURL4 = findViewById(R.id.esriURL4);
        esriURL5 = findViewById(R.id.esriURL5);

        bingGeoSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // onClick runs after the checkbox has toggled, so isChecked is the new state.
                // Checking Bing while its key field is empty is undone at once, e.g. tapping the
                // box with no key leaves it unchecked and the other geocoders untouched.
                if (bingGeoSwitch.isChecked() && bingGeoKey.getText().length() == 0) bingGeoSwitch.setChecked(false);

                // Once Bing stays checked, the other two are cleared so that user clicks leave at
                // most one geocoder checked. setChecked does not run the other boxes' click
                // listeners, so this does not cascade.
                if (bingGeoSwitch.isChecked())
                {
                    if (esriGeoSwitch.isChecked()) esriGeoSwitch.setChecked(false);
                    if (googleGeoSwitch.isChecked()) googleGeoSwitch.setChecked(false);
                }
            }
        });

        googleGeoSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same rule as the Bing box: an empty Google key makes the check bounce back off,
                // and only a kept check clears the other two.
                if (googleGeoSwitch.isChecked() && googleGeoKey.getText().length() == 0) googleGeoSwitch.setChecked(false);

                if (googleGeoSwitch.isChecked())
                {
                    if (bingGeoSwitch.isChecked()) bingGeoSwitch.setChecked(false);
                    if (esriGeoSwitch.isChecked()) esriGeoSwitch.setChecked(false);
                }
            }
        });

        esriGeoSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The Esri box is not tied to the text of its URL field; checking it only clears
                // Bing and Google.
                if (esriGeoSwitch.isChecked())
                {
                    if (bingGeoSwitch.isChecked()) bingGeoSwitch.setChecked(false);
                    if (googleGeoSwitch.isChecked()) googleGeoSwitch.setChecked(false);
                }
            }
        });

        bingGeoKey.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Emptying the Bing key, whether by deleting characters or by setText during
                // loading, unchecks the Bing geocoder.
                if (s.length() == 0) bingGeoSwitch.setChecked(false);
            }
        });

        googleGeoKey.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (s.length() == 0) googleGeoSwitch.setChecked(false);
            }
        });

        bingMapKey.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // beforeTextChanged still sees the old text. When the field is empty and the edit
                // will insert characters (after > 0), the layer is switched on, e.g. typing the
                // first letter of a key. Later edits leave the box alone, so the user can still
                // uncheck it while a key is present.
                if (bingMapKey.getText().length() == 0 && after > 0) bingMapSwitch.setChecked(true);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Deleting the whole key turns the Bing map layer off again.
                if (s.length() == 0) bingMapSwitch.setChecked(false);
            }
        });

        googleMapKey.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // Same auto-on and auto-off rule as the Bing map key, applied to the Google map
                // layer.
                if (googleMapKey.getText().length() == 0 && after > 0) googleMapSwitch.setChecked(true);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (s.length() == 0) googleMapSwitch.setChecked(false);
            }
        });

        nearMapKey.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // Same rule again for the NearMap layer; the region spinner has no effect on its
                // switch.
                if (nearMapKey.getText().length() == 0 && after > 0) nearMapSwitch.setChecked(true);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (s.length() == 0) nearMapSwitch.setChecked(false);
            }
        });

        // The items are the nearmap_regions string array. The saved region is matched against
        // these same strings at the end of onCreate.
        nearMapRegion.setAdapter(new ArrayAdapter<>(getApplicationContext(),android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.nearmap_regions)));

        nearMapRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Stores the item text, not its position, so the saved value is the region string
                // itself.
                nearMapRegionSelection = nearMapRegion.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                // Nothing to do here.
            }
        });

        esriCustomZoom.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // Nothing to do here.
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // This only flags the field and never changes the typed value. onStop separately
                // replaces anything outside 19 to 24 with 19. E.g. "25" or "18" shows the error,
                // while "21" sets none.
                if (esriCustomZoom.getText().length() > 0)
                {
                    try
                    {
                        int zoom = Integer.parseInt(String.valueOf(esriCustomZoom.getText()));
                        if (zoom < 19 || zoom > 24) esriCustomZoom.setError("Please enter a number between 19 and 24.");
                    }
                    catch (NumberFormatException e)
                    {
                        // Text that is not an integer, or a number too large for an int such as
                        // "99999999999", ends up here and shows the same message.
                        esriCustomZoom.setError("Please enter a number between 19 and 24.");
                    }
                }
                else esriCustomZoom.setError("Please enter a number between 19 and 24.");
            }
        });

        esriURL1.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // Starting to type into an empty custom URL field turns the custom Esri map on, in
                // the same way as the map key fields.
                if (esriURL1.getText().length() == 0 && after > 0) esriCustomMapSwitch.setChecked(true);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // The custom map is switched off only when all five URL fields are empty. E.g.
                // clearing URL1 while URL3 still has text leaves it checked.
                if (esriURL1.getText().length() + esriURL2.getText().length() + esriURL3.getText().length() + esriURL4.getText().length() + esriURL5.getText().length() == 0 && s.length() == 0) esriCustomMapSwitch.setChecked(false);
            }
        });

        esriURL2.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                if (esriURL2.getText().length() == 0 && after > 0) esriCustomMapSwitch.setChecked(true);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Same all-five-empty rule, so clearing URL2 alone never unchecks the custom map
                // while another URL has text.
                if (esriURL1.getText().length() + esriURL2.getText().length() + esriURL3.getText().length() + esriURL4.getText().length() + esriURL5.getText().length() == 0 && s.length() == 0) esriCustomMapSwitch.setChecked(false);
            }
        });

        esriURL3.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                if (esriURL3.getText().length() == 0 && after > 0) esriCustomMapSwitch.setChecked(true);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (esriURL1.getText().length() + esriURL2.getText().length() + esriURL3.getText().length() + esriURL4.getText().length() + esriURL5.getText().length() == 0 && s.length() == 0) esriCustomMapSwitch.setChecked(false);
            }
        });

        esriURL4.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                if (esriURL4.getText().length() == 0 && after > 0) esriCustomMapSwitch.setChecked(true);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (esriURL1.getText().length() + esriURL2.getText().length() + esriURL3.getText().length() + esriURL4.getText().length() + esriURL5.getText().length() == 0 && s.length() == 0) esriCustomMapSwitch.setChecked(false);
            }
        });

        esriURL5.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                if (esriURL5.getText().length() == 0 && after > 0) esriCustomMapSwitch.setChecked(true);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (esriURL1.getText().length() + esriURL2.getText().length() + esriURL3.getText().length() + esriURL4.getText().length() + esriURL5.getText().length() == 0 && s.length() == 0) esriCustomMapSwitch.setChecked(false);
            }
        });


        // Load all the user settings/preferences.
        bingGeoSwitch.setChecked(mapConfig.isBingGeoEnabled());
        // The key is set after the switch. An empty saved key fires the watcher and unchecks Bing
        // even when the saved flag was true.
        bingGeoKey.setText(mapConfig.getBingGeoKey());

        // Geocoders are restored with priority Bing, then Google, then Esri, so at most one box is
        // checked even if the saved config enables several. Each branch clears the others itself
        // because setChecked does not run the click listeners that keep the group exclusive.
        if (mapConfig.isBingGeoEnabled())
        {
            googleGeoSwitch.setChecked(false);
            esriGeoSwitch.setChecked(false);
        }
        else if (mapConfig.isGoogleGeoEnabled())
        {
            googleGeoSwitch.setChecked(mapConfig.isGoogleGeoEnabled());
            bingGeoSwitch.setChecked(false);
            esriGeoSwitch.setChecked(false);
        }
        else
        {
            esriGeoSwitch.setChecked(mapConfig.isEsriGeoEnabled());
            bingGeoSwitch.setChecked(false);
            googleGeoSwitch.setChecked(false);
        }

        // The Google key is filled after its switch, so an empty saved key unchecks a Google
        // geocoder picked in the branch above. That can leave no geocoder checked.
        googleGeoKey.setText(mapConfig.getGoogleGeoKey());
        esriGeoUrl.setText(mapConfig.getEsriGeoUrl());

        // Each map layer's switch is set after its key or URLs, whose watchers turn it on.
        bingMapKey.setText(mapConfig.getBingMapKey());
        bingMapSwitch.setChecked(mapConfig.isBingMapEnabled());

        googleMapKey.setText(mapConfig.getGoogleMapKey());
        googleMapSwitch.setChecked(mapConfig.isGoogleMapEnabled());

        nearMapKey.setText(mapConfig.getNearMapKey());
        nearMapSwitch.setChecked(mapConfig.isNearMapEnabled());
        // Read from the config before setSelection, so the field holds the saved string even
        // before the spinner's listener has run.
        nearMapRegionSelection = mapConfig.getNearMapRegion();
        ArrayAdapter adapter = (ArrayAdapter)nearMapRegion.getAdapter();
        // getPosition looks up the saved string among the adapter's items, so the spinner shows
        // the saved region when it is one of the array's strings.
        nearMapRegion.setSelection(adapter.getPosition(nearMapRegionSelection));

        // The plain Esri map switch has no related text field, so its saved flag is restored as
        // is.
        esriMapSwitch.setChecked(mapConfig.isEsriMapEnabled());

        // Setting the zoom text runs the zoom watcher, so a saved value outside 19 to 24 shows the
        // error as soon as the screen opens.
        esriCustomZoom.setText(String.format("%d", mapConfig.getEsriCustomZoom()));
        esriURL1.setText(mapConfig.getEsriURL1());
        esriURL2.setText(mapConfig.getEsriURL2());
        esriURL3.setText(mapConfig.getEsriURL3());
        esriURL4.setText(mapConfig.getEsriURL4());
        esriURL5.setText(mapConfig.getEsriURL5());
        // Set last, after the URL watchers may have turned it on while the fields were filled, so
        // the saved flag is what is shown.
        esriCustomMapSwitch.setChecked(mapConfig.isEsriCustomMapEnabled());

    }


    @Override
    protected void onStop()
    {
        // Runs each time the screen stops being visible, not only when it closes, so the settings
        // are written back every time the user leaves it.
        super.onStop();

        // Flags are copied as the boxes stand, so the saved geocoder flags are whatever the
        // listeners and the load order left checked.
        mapConfig.setBingGeoEnabled(bingGeoSwitch.isChecked());
        mapConfig.setBingGeoKey(bingGeoKey.getText().toString());

        mapConfig.setGoogleGeoEnabled(googleGeoSwitch.isChecked());
        mapConfig.setGoogleGeoKey(googleGeoKey.getText().toString());

        mapConfig.setEsriGeoEnabled(esriGeoSwitch.isChecked());
        mapConfig.setEsriGeoUrl(esriGeoUrl.getText().toString());

        mapConfig.setBingMapEnabled(bingMapSwitch.isChecked());
        mapConfig.setBingMapKey(bingMapKey.getText().toString());

        mapConfig.setGoogleMapEnabled(googleMapSwitch.isChecked());
        mapConfig.setGoogleMapKey(googleMapKey.getText().toString());

        mapConfig.setNearMapEnabled(nearMapSwitch.isChecked());
        mapConfig.setNearMapKey(nearMapKey.getText().toString());
        // Saves the string tracked by the spinner listener, or the loaded region if the user never
        // changed the selection.
        mapConfig.setNearMapRegion(nearMapRegionSelection);

        mapConfig.setEsriMapEnabled(esriMapSwitch.isChecked());
        mapConfig.setEsriCustomMapEnabled(esriCustomMapSwitch.isChecked());

        if (esriCustomZoom.getText().length() > 0)
        {
            try
            {
                int zoom = Integer.parseInt(String.valueOf(esriCustomZoom.getText()));
                // Zoom is stored only when it parses into 19 to 24; anything else saves 19. E.g.
                // "22" saves 22, while "18", "abc" or an empty field save 19.
                if (zoom >= 19 && zoom <= 24) mapConfig.setEsriCustomZoom(Integer.parseInt(String.valueOf(esriCustomZoom.getText())));
                else mapConfig.setEsriCustomZoom(19);
            }
            catch (NumberFormatException e)
            {
                mapConfig.setEsriCustomZoom(19);
            }
        }
        else mapConfig.setEsriCustomZoom(19);

        mapConfig.setEsriURL1(esriURL1.getText().toString());
        mapConfig.setEsriURL2(esriURL2.getText().toString());
        mapConfig.setEsriURL3(esriURL3.getText().toString());
        mapConfig.setEsriURL4(esriURL4.getText().toString());
        mapConfig.setEsriURL5(esriURL5.getText().toString());

        try
        {
            // The setters above have already run, so a JSONException here comes from save itself
            // and is reported with the error toast instead of the saved message.
            mapConfig.save();
            Toast.makeText(getApplicationContext(), "Map Configuration Saved", Toast.LENGTH_SHORT).show();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Error Saving Map Configuration", Toast.LENGTH_LONG).show();
        }
    }
}
