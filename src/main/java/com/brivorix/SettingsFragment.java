/*
 * Settings screen that loads display, measurement, formset, symbol collection and editor version
 * choices from the default SharedPreferences into widgets, follows user changes in fields, and
 * writes everything back only when save() is called. onCreateView binds the widgets, and
 * onViewCreated reads the stored values. onViewCreated also wires listeners that copy each
 * selection into a field, and builds one switch per formset across two columns. onResume reloads
 * the server preferences so that save() writes them back unchanged. Symbol collections come from
 * an asset file merged with the stored list and are edited in a dialog, where SymbolsAdapter
 * writes checkbox states straight into the JSON objects held in symbols. save() depends on
 * sharedPref, the panels and symbols that onViewCreated sets up, so it must run after
 * onViewCreated.
 */
package com.brivorix;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.brivorix.jsonwrappers.Formset;
import com.brivorix.preferences.ExplorerPreferenceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment{

    private View rootView;
    private AlertDialog dialog;

    private SymbolsAdapter symbolsAdapter;
    private ListView symbolsListView;

    private SharedPreferences sharedPref;
    private ExplorerPreferenceHolder prefs = new ExplorerPreferenceHolder();

    /**
     * The list shown in the symbols dialog and written by save(); fillSymbols rebuilds it, and the
     * dialog's buttons replace it.
     */
    private ArrayList<JSONObject> symbols;
    private ArrayList<JSONObject> symbolsMain;
    /**
     * Symbol collections parsed from the asset file, used as the base for merging and for the
     * dialog's reset buttons.
     */
    private ArrayList<JSONObject> symbolsDefault;
    private ArrayList<JSONObject> mapConfig;

    private Spinner unitOfMeasurement;
    private Spinner laneWidth;
    private Spinner shoulderWidth;
    private Spinner stripWidth;
    private Spinner lineWidth;
    private Spinner directionOfTravel;
    private Spinner editorVersion;

    /**
     * The starting value of 1 is used only when no unit is stored. The position chooses which
     * family of width option arrays (suffix _0, _1 or _2) the width spinners show.
     */
    private int unitOfMeasurementSelection = 1;
    /**
     * Each width selection is a position within the option array for the current unit, so it only
     * means something together with unitOfMeasurementSelection.
     */
    private int laneWidthSelection = 0;
    private int shoulderWidthSelection = 0;
    private int stripWidthSelection = 0;
    private int lineWidthSelection = 0;
    private int directionOfTravelSelection = 0;
    /**
     * Formset JSON objects whose switch is off, matched to loaded formsets by their "formset_name"
     * value.
     */
    private JSONArray offFormsArray = new JSONArray();
    /**
     * Position in editor_version_names; onViewCreated raises it to at least 1 because the dropdown
     * hides position 0.
     */
    private int editorVersionSelection = 0;

    private Button symbolsButton;
    private Button mapConfigButton;
    private Button refreshButton;

    private AppCompatSeekBar labelFontSizeSeekBar;
    private AppCompatSeekBar inputFontSizeSeekBar;
    private TextView labelFontSizeText;
    private TextView inputFontSizeText;

    /**
     * Kept from onCreateView so that the symbols dialog and the SymbolsAdapter rows can inflate
     * layouts later.
     */
    private LayoutInflater inflater;
    /**
     * Font sizes in dip, whereas the seek bars hold these values minus min_font_size.
     */
    private int label_font_size;
    private int input_font_size;

    /**
     * True until the unit spinner's first selection callback, so that callback keeps the stored
     * width positions instead of resetting them to the unit defaults.
     */
    private boolean isFirstSet = true;
    private LinearLayout formsLeftPanel;
    private LinearLayout formsRightPanel;
    private TextView versionTextView;
    private Button deactivateButton;
    private EditText customerText;
    private EditText licenseIdText;
    private EditText expirationDate;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        formsLeftPanel = rootView.findViewById(R.id.formsLeftPanel);
        formsRightPanel = rootView.findViewById(R.id.formsRightPanel);
        symbolsButton =rootView.findViewById(R.id.symbolsButton);
        mapConfigButton =rootView.findViewById(R.id.mapButton);
        labelFontSizeSeekBar = rootView.findViewById(R.id.labelFontSizeSeekBar);
        inputFontSizeSeekBar = rootView.findViewById(R.id.inputFontSizeSeekBar);
        labelFontSizeText =rootView.findViewById(R.id.labelFontSizeText);
        inputFontSizeText =rootView.findViewById(R.id.inputFontSizeText);
        unitOfMeasurement = rootView.findViewById(R.id.unit_of_measurement);
        laneWidth = rootView.findViewById(R.id.lane_width);
        shoulderWidth = rootView.findViewById(R.id.shoulder_width);
        stripWidth = rootView.findViewById(R.id.strip_width);
        lineWidth = rootView.findViewById(R.id.line_width);
        directionOfTravel = rootView.findViewById(R.id.direction_of_travel);
        versionTextView = rootView.findViewById(R.id.versionTextView);
        editorVersion = rootView.findViewById(R.id.editor_version);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        versionTextView.setText("Version: " + "8.0.0.151");

        // Every value below is read from this store with a fallback, so a fresh install shows the
        // resource or field defaults.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

        label_font_size = sharedPref.getInt(getString(R.string.label_font_size), getResources().getInteger(R.integer.default_label_font_size));
        input_font_size = sharedPref.getInt(getString(R.string.input_font_size), getResources().getInteger(R.integer.default_input_font_size));
        unitOfMeasurementSelection = sharedPref.getInt(getString(R.string.unit_of_measurement), unitOfMeasurementSelection);

        // Reset each time the view is created, so a re-created view restores the stored widths
        // instead of the unit defaults.
        isFirstSet = true;
        laneWidthSelection = sharedPref.getInt(getString(R.string.lane_width), laneWidthSelection);
        shoulderWidthSelection = sharedPref.getInt(getString(R.string.shoulder_width), shoulderWidthSelection);
        stripWidthSelection = sharedPref.getInt(getString(R.string.stripe_width), stripWidthSelection);
        lineWidthSelection = sharedPref.getInt(getString(R.string.line_width), lineWidthSelection);
        directionOfTravelSelection = sharedPref.getInt(getString(R.string.direction_of_travel), directionOfTravelSelection);
        // This plain key matches the one save() writes, unlike the resource-string keys used for
        // the other values.
        editorVersionSelection = sharedPref.getInt("editor_version", editorVersionSelection);
        // Position 0 is hidden in the dropdown, so a stored 0 or a missing value becomes 1.
        if (editorVersionSelection < 1)
            editorVersionSelection = 1;

        // The list is stored as JSON text, with "[]" when absent. If parsing fails, the array
        // stays as it was (empty on first use), so every switch starts on.
        try{
            offFormsArray = new JSONArray(sharedPref.getString(getString(R.string.off_formsets_list),"[]"));
        } catch(JSONException e) {
            e.printStackTrace();
        }

        // Seek bars start at 0, so the range is shifted by the minimum. For example, with min 10
        // and max 30 the range is 0..20, and a stored size of 14 becomes progress 4.
        labelFontSizeSeekBar.setMax(getResources().getInteger(R.integer.max_font_size) - getResources().getInteger(R.integer.min_font_size));
        inputFontSizeSeekBar.setMax(getResources().getInteger(R.integer.max_font_size) - getResources().getInteger(R.integer.min_font_size));

        labelFontSizeSeekBar.setProgress( label_font_size - getResources().getInteger(R.integer.min_font_size));
        inputFontSizeSeekBar.setProgress( input_font_size - getResources().getInteger(R.integer.min_font_size));

        labelFontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reverses the shift (progress 4 with min 10 gives 14) and resizes the preview
                // text live. The value is stored only when save() runs.
                label_font_size = progress + getResources().getInteger(R.integer.min_font_size);
                labelFontSizeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,label_font_size);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        inputFontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                input_font_size = progress + getResources().getInteger(R.integer.min_font_size);
                inputFontSizeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,input_font_size);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });


        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.direction_of_travel_options));

        directionOfTravel.setAdapter(adapter);
        directionOfTravel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                directionOfTravelSelection = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The direction spinner's listener is registered before this call, so the selection
        // callback records the same stored position again.
        directionOfTravel.setSelection(directionOfTravelSelection);


        // The four width spinners get no adapter here; the unit listener sets their option lists
        // according to the chosen unit.
        laneWidth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                laneWidthSelection = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        shoulderWidth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                shoulderWidthSelection = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        stripWidth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                stripWidthSelection = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        lineWidth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                lineWidthSelection = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        ArrayAdapter<CharSequence> uofmAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.unit_of_measurement_options));

        unitOfMeasurement.setAdapter(uofmAdapter);
        // The listener is registered after this call. Its first callback, with isFirstSet still
        // true, builds the width adapters around the stored positions.
        unitOfMeasurement.setSelection(unitOfMeasurementSelection);
        unitOfMeasurement.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                unitOfMeasurementSelection = position;

                // The position picks the resource arrays with the matching suffix. Any other
                // position leaves the width spinners untouched but still clears isFirstSet.
                switch (position){
                    case 0:
                        if (!isFirstSet){
                            laneWidthSelection = 0;
                            shoulderWidthSelection = 2;
                            stripWidthSelection = 1;
                            lineWidthSelection = 1;
                        }
                        // setSelection must follow setAdapter so the position applies to the new
                        // list. Each width spinner's own listener then copies the position back
                        // into its field.
                        laneWidth.setAdapter(new ArrayAdapter<>(getContext(),
                                android.R.layout.simple_spinner_dropdown_item,
                                getResources().getStringArray(R.array.lane_width_options_0)));
                        laneWidth.setSelection(laneWidthSelection);

                        shoulderWidth.setAdapter(new ArrayAdapter<>(getContext(),
                                android.R.layout.simple_spinner_dropdown_item,
                                getResources().getStringArray(R.array.shoulder_width_options_0)));
                        shoulderWidth.setSelection(shoulderWidthSelection);

                        stripWidth.setAdapter(new ArrayAdapter<>(getContext(),
                                android.R.layout.simple_spinner_dropdown_item,
                                getResources().getStringArray(R.array.stripe_width_options_0)));
                        stripWidth.setSelection(stripWidthSelection);

                        lineWidth.setAdapter(new ArrayAdapter<>(getContext(),
                                android.R.layout.simple_spinner_dropdown_item,
                                getResources().getStringArray(R.array.line_width_options_0)));
                        lineWidth.setSelection(lineWidthSelection);
                        break;
                    case 1:
                        if (!isFirstSet){
                            laneWidthSelection = 0;
                            shoulderWidthSelection = 2;
                            stripWidthSelection = 1;
                            lineWidthSelection = 1;
                        }
                        laneWidth.setAdapter(new ArrayAdapter<>(getContext(),
                                android.R.layout.simple_spinner_dropdown_item,
                                getResources().getStringArray(R.array.lane_width_options_1)));
                        laneWidth.setSelection(laneWidthSelection);

                        shoulderWidth.setAdapter(new ArrayAdapter<>(getContext(),
                                android.R.layout.simple_spinner_dropdown_item,
                                getResources().getStringArray(R.array.shoulder_width_options_1)));
                        shoulderWidth.setSelection(shoulderWidthSelection);

                        stripWidth.setAdapter(new ArrayAdapter<>(getContext(),
                                android.R.layout.simple_spinner_dropdown_item,
                                getResources().getStringArray(R.array.stripe_width_options_1)));
                        stripWidth.setSelection(stripWidthSelection);

                        lineWidth.setAdapter(new ArrayAdapter<>(getContext(),
                                android.R.layout.simple_spinner_dropdown_item,
                                getResources().getStringArray(R.array.line_width_options_1)));
                        lineWidth.setSelection(lineWidthSelection);
                        break;
                    case 2:
                        if (!isFirstSet){
                            laneWidthSelection = 0;
                            shoulderWidthSelection = 1;
                            stripWidthSelection = 1;
                            lineWidthSelection = 1;
                        }
                        laneWidth.setAdapter(new ArrayAdapter<>(getContext(),
                                android.R.layout.simple_spinner_dropdown_item,
                                getResources().getStringArray(R.array.lane_width_options_2)));
                        laneWidth.setSelection(laneWidthSelection);

                        shoulderWidth.setAdapter(new ArrayAdapter<>(getContext(),
                                android.R.layout.simple_spinner_dropdown_item,
                                getResources().getStringArray(R.array.shoulder_width_options_2)));
                        shoulderWidth.setSelection(shoulderWidthSelection);

                        stripWidth.setAdapter(new ArrayAdapter<>(getContext(),
                                android.R.layout.simple_spinner_dropdown_item,
                                getResources().getStringArray(R.array.stripe_width_options_2)));
                        stripWidth.setSelection(stripWidthSelection);

                        lineWidth.setAdapter(new ArrayAdapter<>(getContext(),
                                android.R.layout.simple_spinner_dropdown_item,
                                getResources().getStringArray(R.array.line_width_options_2)));
                        lineWidth.setSelection(lineWidthSelection);
                        break;
                }

                // From here on, any unit selection, including a repeated one, resets the four
                // widths to that unit's defaults.
                isFirstSet = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Sets the starting preview sizes, since the seek bar listeners did not run for the
        // initial progress.
        labelFontSizeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,label_font_size);
        inputFontSizeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,input_font_size);

        // Loads symbols now, so that both the dialog and save() have a list even if the dialog is
        // never opened.
        fillSymbols();

        mapConfigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getContext(),MapConfigActivity.class);
                startActivity(intent);
            }
        });

        // The server settings activity stores its values under server_prefs, which onResume reads
        // back when this screen returns.
        rootView.findViewById(R.id.serverButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), ExplorerSettingsActivity.class));
            }
        });

        symbolsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                symbolsMain = new ArrayList<>();

                for(int i = 0; i < symbols.size(); i++){
                    try {
                        symbolsMain.add(new JSONObject(symbols.get(i).toString()));
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }

                final View view = inflater.inflate(R.layout.dialog_symbols, null);

                Button selectAllButton = view.findViewById(R.id.symbols_select_all_button);
                selectAllButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reloads both lists, then points symbols at a new list holding the asset
                        // objects themselves and marks each one selected. Stored choices and
                        // unsaved checkbox edits are replaced.
                        fillSymbols();

                        symbols = new ArrayList<>(symbolsDefault);

                        for (int j = 0; j < symbols.size(); j++){
                            try {
                                symbols.get(j).put("default", true);
                            }catch (JSONException e1){
                                e1.printStackTrace();
                            }
                        }
                        // The adapter's count, items and rows now follow this new list, and save()
                        // will write these objects.
                        symbolsAdapter.setSymbolsList(symbols);
                    }
                });
                Button selectNoneButton = view.findViewById(R.id.symbols_select_none_button);
                selectNoneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same as select-all, but every collection is marked unselected.
                        fillSymbols();

                        symbols = new ArrayList<>(symbolsDefault);

                        for (int j = 0; j < symbols.size(); j++){
                            try {
                                symbols.get(j).put("default", false);
                            }catch (JSONException e1){
                                e1.printStackTrace();
                            }
                        }
                        symbolsAdapter.setSymbolsList(symbols);
                    }
                });
                Button loadDefaultButton = view.findViewById(R.id.symbols_load_default_button);
                loadDefaultButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shows the asset collections with the "default" values from the file,
                        // without changing any flags.
                        fillSymbols();
                        symbols = new ArrayList<>(symbolsDefault);
                        symbolsAdapter.setSymbolsList(symbols);
                    }
                });

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.MyAlertDialogTheme);
                Dialog dialog = builder.setView(view).create();

                WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
                wlp.copyFrom(dialog.getWindow().getAttributes());
                wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;

                dialog.setTitle("Symbol Collections");

                // The toast appears on every dismissal. The edited flags stay in symbols in memory
                // and are stored only when save() runs.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        Toast.makeText(getContext(),"Symbol Collections Saved", Toast.LENGTH_SHORT).show();
                    }
                });

                // A new adapter is built over the current symbols list each time the dialog opens,
                // so checkbox clicks change those same objects.
                symbolsAdapter = new SymbolsAdapter(getContext(), R.layout.symbols_list_item, symbols);
                symbolsListView = view.findViewById(R.id.lv);
                symbolsListView.setAdapter(symbolsAdapter);

                dialog.show();
                dialog.getWindow().setAttributes(wlp);

            }
        });

        // The counter alternates columns: even positions go left and odd ones right, so 5 formsets
        // give 3 left and 2 right.
        int i = 0;
        for (JSONObject jo: BrivorixApplication.getInstance().getFormsets()) {
            Formset formset = new Formset(jo);

            // Each switch starts on and is turned off at the first entry in offFormsArray with the
            // same "formset_name".
            SwitchCompat toggleButton = new SwitchCompat(getContext(), null);

            toggleButton.setChecked(true);
            toggleButton.setLines(1);
            toggleButton.setEllipsize(TextUtils.TruncateAt.END);

            for (int j = 0; j < offFormsArray.length(); j++){
                JSONObject offFormset = offFormsArray.optJSONObject(j);
                if (offFormset.optString("formset_name").equals(jo.optString("formset_name"))){
                    toggleButton.setChecked(false);
                    break;
                }
            }

            // The tag holds the whole formset object, which save() stores for each switch that is
            // off.
            toggleButton.setTag(jo);

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llp.setMargins(0, 0, 0, 10);

            toggleButton.setText(formset.getName());

            if (i%2 == 0) formsLeftPanel.addView(toggleButton, llp);
            else formsRightPanel.addView(toggleButton, llp);

            i++;
        }

        ArrayAdapter<String> versionAdapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.editor_version_names)) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;
                // Position 0 stays in the list, so positions still match editor_version_names and
                // the stored value; only its row is collapsed to zero height.
                if (position == 0) {
                    // Hide the first entry with a zero-height row
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    view = tv;
                } else {
                    // A null convertView keeps the zero-height row from being recycled for a
                    // visible entry.
                    view = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };
        editorVersion.setAdapter(versionAdapter);
        // Selects the stored version, which is at least 1 after the clamp above.
        editorVersion.setSelection(editorVersionSelection);
        editorVersion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                editorVersionSelection = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every return to this screen, so save() keeps what the server settings dialog
        // (ExplorerSettingsActivity) stored under the same key.
        String serverPrefs = sharedPref.getString(getString(R.string.server_prefs), getContext().getString(R.string.default_explorer_settings));
        try {
            // On a parse error prefs keeps the instance it had, and save() writes that back under
            // server_prefs.
            prefs = new ExplorerPreferenceHolder(Utilities.fixJsonQuotes(serverPrefs));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects every setting held in fields and widgets into one editor and writes them together.
     * Until this runs, changes exist only in memory.
     */
    public void save(){

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(getString(R.string.label_font_size), label_font_size);
        editor.putInt(getString(R.string.input_font_size), input_font_size);
        editor.putInt(getString(R.string.unit_of_measurement), unitOfMeasurementSelection);
        editor.putInt(getString(R.string.lane_width), laneWidthSelection);
        editor.putInt(getString(R.string.shoulder_width), shoulderWidthSelection);
        editor.putInt(getString(R.string.stripe_width), stripWidthSelection);
        editor.putInt(getString(R.string.line_width), lineWidthSelection);
        editor.putInt(getString(R.string.direction_of_travel), directionOfTravelSelection);

        // Rebuilt from the switches on each save, left column first and then right, so the list
        // holds exactly the formsets whose switch is off now.
        offFormsArray = new JSONArray();
        for (int i = 0; i < formsLeftPanel.getChildCount(); i++){
            // The cast depends on the panels holding only the switches added in onViewCreated.
            SwitchCompat toggleButton = (SwitchCompat) formsLeftPanel.getChildAt(i);
            if (toggleButton == null) continue;
            if (!toggleButton.isChecked()) {
                JSONObject formJo = (JSONObject) toggleButton.getTag();
                if (formJo != null){
                    offFormsArray.put(formJo);
                }
            }
        }
        for (int i = 0; i < formsRightPanel.getChildCount(); i++){
            SwitchCompat toggleButton = (SwitchCompat) formsRightPanel.getChildAt(i);
            if (toggleButton == null) continue;
            if (!toggleButton.isChecked()) {
                JSONObject formJo = (JSONObject) toggleButton.getTag();
                if (formJo != null){
                    offFormsArray.put(formJo);
                }
            }
        }

        editor.putString(getString(R.string.off_formsets_list), offFormsArray.toString());

        // Writes the whole symbols list, including each object's "default" flag; null entries are
        // left out.
        JSONArray symbolsArray = new JSONArray();
        for (int i = 0; i < symbols.size(); i++){
            JSONObject symbolsJo = symbols.get(i);
            if (symbolsJo != null){
                symbolsArray.put(symbolsJo);
            }
        }
        editor.putString(getString(R.string.symbols_list), symbolsArray.toString());
        // Writes back the server preferences loaded in onResume, keeping the values that screen
        // stored.
        editor.putString(getString(R.string.server_prefs), prefs.toString());

        // The version is clamped to at least 1 on load but stored as selected.
        editor.putInt("editor_version", editorVersionSelection);

        // fillSymbols compares this build string with its own. After a save, later loads with the
        // same build use the stored list without merging.
        editor.putString("build", "8.0.0.151");

        // commit() writes synchronously, so the values are stored before the toast appears.
        editor.commit();

        Toast.makeText(getContext(),"Settings Saved", Toast.LENGTH_SHORT).show();

    }

    /**
     * Rebuilds both lists on every call. If nothing is stored, symbols gets the same asset objects
     * that symbolsDefault holds, so checkbox edits change both. A JSON or asset read error is
     * logged and leaves whatever was added so far.
     */
    private void fillSymbols(){
         symbolsDefault = new ArrayList<>();
         symbols = new ArrayList<>();
        try {
            JSONArray ja = Utilities.getJsonArrayFromAssets(getContext().getAssets(), "resources/SymbolCollections.txt");
            for (int k = 0; k < ja.length(); k++){
                symbolsDefault.add(ja.getJSONObject(k));
            }
            // The saved list, with "[]" when absent; an empty saved list counts as nothing saved.
            JSONArray jaSymbols = new JSONArray(sharedPref.getString(getString(R.string.symbols_list),"[]"));

            if (jaSymbols.length() == 0){
                for (int k = 0; k < ja.length(); k++){
                    symbols.add(ja.getJSONObject(k));
                }
            }else{
                for (int k = 0; k < jaSymbols.length(); k++){
                    symbols.add(jaSymbols.getJSONObject(k));
                }
            }
            // The value is empty before the first save, so until then the stored list is always
            // merged with the asset list.
            String build = sharedPref.getString("build","");
            if (!build.equalsIgnoreCase("8.0.0.151"))
                symbols = mergeSymbols(symbolsDefault, symbols);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keyed by "id": asset entries go in first, and a stored entry replaces one only if its id is
     * in the asset list. Stored ids missing from the asset are dropped, and new asset ids are
     * added. If a duplicate id appears, the later entry wins. A JSONException, such as a missing
     * id, stops filling and keeps the partial map.
     */
    private ArrayList<JSONObject> mergeSymbols(ArrayList<JSONObject> defaults, ArrayList<JSONObject> stored) {
        HashMap<String, JSONObject> mergeMap = new HashMap<>();
        try{
            for (JSONObject jo: defaults) {
                mergeMap.put(jo.getString("id"), jo);
            }
            for (JSONObject storedJo: stored) {
                if (mergeMap.containsKey(storedJo.getString("id")))
                    mergeMap.put(storedJo.getString("id"), storedJo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayList<JSONObject> merged = new ArrayList<>(mergeMap.values());
        merged.sort(new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                String id1 = o1.optString("id");
                String id2 = o2.optString("id");
                // String order, not numeric: the id "10" sorts before "9".
                return id1.compareTo(id2);
            }
        });
        return merged;
    }

    /**
     * List adapter for the symbols dialog, with one checkbox row per collection that shows its
     * "description" and edits its "default" flag.
     */
    private class SymbolsAdapter extends ArrayAdapter<JSONObject> {

        private ArrayList<JSONObject> symbolsList;

        /**
         * The list also goes to the superclass, but the overrides below read only symbolsList,
         * which setSymbolsList can replace.
         */
        public SymbolsAdapter(Context context, int resource, ArrayList<JSONObject> symbolsList) {
            super(context, resource, symbolsList);
            this.symbolsList = symbolsList;
        }

        public void setSymbolsList(ArrayList<JSONObject> symbolsList) {
            this.symbolsList = symbolsList;
            notifyDataSetChanged();
        }

        // The count and items follow the list last set, not the one the adapter was built with.
        @Override
        public int getCount() {
            return symbolsList.size();
        }

        @Override
        public JSONObject getItem(int position) {
            return symbolsList.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // The view holder pattern: the click listener is attached once per new row and reads
            // the JSON object from the checkbox tag, so a recycled row updates the object it
            // currently shows.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.symbols_list_item, null);
                holder = new ViewHolder();
                holder.name = convertView.findViewById(R.id.checkBox1);
                convertView.setTag(holder);

                holder.name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        JSONObject jsonObject = (JSONObject) cb.getTag();
                        try {
                            // Writes into the object held in the current list, which save()
                            // serializes as it is.
                            jsonObject.put("default",cb.isChecked());
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject jo = symbolsList.get(position);
            holder.name.setText(jo.optString("description"));
            try {
                // A missing or non-boolean "default" value is logged, and the checkbox keeps
                // whatever state it already had.
                holder.name.setChecked(jo.getBoolean("default"));
            }catch (JSONException e){
                e.printStackTrace();
            }
            // The tag is set on every bind, so clicks always go to the object at this position.
            // setChecked does not fire the click listener, so binding writes nothing.
            holder.name.setTag(jo);

            return convertView;
        }

        private class ViewHolder {
            CheckBox name;
        }
    }

}
