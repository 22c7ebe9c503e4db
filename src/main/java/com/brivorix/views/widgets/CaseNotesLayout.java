/*
 * Renders a read-only list of case notes from a casebook zip file. setCasebookFile clears the
 * view, reads the notes.json entry of the archive as a JSON array and hands it to applyNotes.
 * applyNotes adds one row with the archive's file name, then one row per labelled field, and
 * fillNotesValue fills each row's value area by field type. Resource-based defaults are read once
 * into static fields shared by every instance. The archive kept in casebookFile is what the row
 * builders and the photo loader read from.
 */
package com.brivorix.views.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.BrivorixApplication;
import com.brivorix.formengine.FieldTypes;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

public class CaseNotesLayout extends LinearLayout {

    private static final String TAG = CaseNotesLayout.class.getSimpleName();

    /**
     * Shared by every instance, so resources are read only by the first instance created in the
     * process, using that instance's context.
     */
    private static boolean initialized = false;

    private static float thumbnailHeight = 50;
    private static String fileNameLabel = "File Name";

    /**
     * Set by setCasebookFile; applyNotes and loadPhoto read it, so they must only run after a
     * non-null file has been set.
     */
    private File casebookFile = null;

    public CaseNotesLayout(Context context) {
        this(context,null);
    }

    public CaseNotesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        if ( initialized )
            return;

        try {
            // If a lookup throws, the catch leaves the remaining values at their initialisers, and
            // initialized is still set so no later instance retries.
            thumbnailHeight = getContext().getResources().getDimension(R.dimen.default_thumbnail_height);
            fileNameLabel = getContext().getResources().getString(R.string.label_file_name);
        } catch ( Resources.NotFoundException ignored ) {
        }

        initialized = true;
    }

    public void setCasebookFile(File file) {
        // Old rows are cleared first, so each call replaces the content, and a null file leaves
        // the view empty.
        removeAllViews();
        casebookFile = file;
        if ( casebookFile == null )
            return;
        JSONArray notes = null;
        try {
            // Any failure opening the zip or parsing the JSON ends up in the catch, leaving notes
            // null so nothing beyond the cleared view is shown.
            notes = extractNotes(file);
        } catch (Exception e) {
            Log.e(TAG,"Unable to extract case notes from "+file.getName(),e);
        }
        if ( notes == null ) {
            Log.e(TAG,"No case notes found");
            return;
        }
        applyNotes(notes);
    }

    private void applyNotes(JSONArray fields) {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        LinearLayout fileNameView = (LinearLayout)inflater.inflate(R.layout.case_notes_entry,this,false);
        // Hide the label
        TextView labelView = (TextView)fileNameView.findViewById(R.id.label);
        labelView.setVisibility(View.GONE);
        // Add the file name to the value
        TextView fileName = new TextView(getContext());
        fileName.setText(casebookFile.getName());
        LinearLayout fileNameLayoutView = (LinearLayout)fileNameView.findViewById(R.id.valueLayout);
        fileNameLayoutView.addView(fileName,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        addView(fileNameView,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

        JSONObject field;
        for ( int index = 0; index < fields.length(); index++ ) {
            // Non-object elements and fields without a label are skipped; optString returns an
            // empty string when label is absent.
            field = fields.optJSONObject(index);
            if ( field == null )
                continue;
            LinearLayout fieldLayout = (LinearLayout)inflater.inflate(R.layout.case_notes_entry,this,false);
            String label = field.optString("label");
            if ( label.length() == 0 )
                continue;
            TextView textView = (TextView)fieldLayout.findViewById(R.id.label);
            // A label such as Location is shown as "Location:"; the value area is then filled by
            // fillNotesValue, which may leave it empty for types it does not handle.
            textView.setText(label+":");
            LinearLayout valueLayout = (LinearLayout)fieldLayout.findViewById(R.id.valueLayout);
            fillNotesValue(valueLayout,field,inflater);
            addView(fieldLayout,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    private void fillNotesValue(LinearLayout layout,JSONObject field, LayoutInflater inflater) {
        String fieldType = field.optString("field_type");
        // Fields with no field_type get an empty value area; the type string is mapped by
        // FieldTypes, and only the three text-like types and DATETIME add a view.
        if ( fieldType.length() == 0 )
            return;
        FieldTypes.Type type = FieldTypes.getFieldType(fieldType);
        switch (type) {
            case INPUT:
            case SPINNER:
            case MULTILINE_INPUT: {
                TextView text = new TextView(getContext());
                // optString yields an empty string when value is missing, so the row then shows
                // blank text.
                text.setText(field.optString("value"));
                text.setTextColor(getResources().getColor(R.color.DarkGray));
                layout.addView(text, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            } break;
            case DATETIME: {
                DateTimeTextView textView = new DateTimeTextView(getContext());
                textView.setTextColor(getResources().getColor(R.color.DarkGray));
                // optLong gives 0 for a missing or non-numeric value; a zero timestamp breaks out
                // before addView, leaving the value area empty.
                long value = field.optLong("value");
                if ( value == 0 )
                    break;
                JSONObject fieldDefinition = field.optJSONObject("field");
                String format = "MM-dd-yyyy";
                if ( fieldDefinition != null ) {
                    // The field definition's date_format overrides the default; an empty
                    // date_format skips setFormat, so DateTimeTextView falls back to its own
                    // default format.
                    format = fieldDefinition.optString("date_format", format);
                }
                if ( format.length() > 0 )
                    textView.setFormat(format);
                // Example: 1600000000 is below the threshold and becomes 1600000000000 ms, while a
                // value already in milliseconds such as 1600000000000 is left unchanged.
                if ( value < 1800000000L ) // Seconds, need to convert to millis for display
                    value *= 1000L;
                textView.setMilli(value);
                layout.addView(textView,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            } break;
            default:
        }
    }

    /**
     * Reads a named zip entry as UTF-8 text and parses it as one JSON object; returns null when
     * the entry is absent or when opening, reading or parsing throws, logging only a fixed
     * message.
     */
    private JSONObject getJsonFromZip(File file,String entryName) {
        JSONObject json = null;
        try {
            ZipFile zipFile = new ZipFile(file);
            ZipEntry entry = zipFile.getEntry(entryName);
            if (entry == null) {
                zipFile.close();
                return null;
            }
            StringBuilder sb = new StringBuilder();
            InputStream is = zipFile.getInputStream(entry);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8096);

            while (reader.ready()) {
                // readLine strips line terminators, so lines are joined without separators; JSON
                // does not need whitespace between tokens, so the joined text still parses.
                sb.append(reader.readLine());
            }
            reader.close();
            is.close();
            zipFile.close();
            json = new JSONObject(sb.toString());
        } catch ( Exception e ) {
            Log.e(TAG,"error extraction json from zip");
        }
        return json;
    }

    private Bitmap loadPhoto(JSONObject fieldValue) {
        try {
            // The stored data path is made relative to the archive by removing the application's
            // casebook temp path and then the first slash. Example: with a temp path of /tmp/case,
            // /tmp/case/photos/a.jpg becomes photos/a.jpg, the entry name looked up in
            // casebookFile.
            String path = fieldValue.optString("data").replace(BrivorixApplication.getInstance().getCasebookTempPath(),"").replaceFirst("[/]","");
            if ( path.length() == 0 )
                return null;
            ZipFile zipFile = new ZipFile(casebookFile);
            ZipEntry entry = zipFile.getEntry(path);
            if (entry == null) {
                zipFile.close();
                return null;
            }
            InputStream is = zipFile.getInputStream(entry);
            // decodeStream returns null when the data is not a decodable image, and that null is
            // passed back to the caller like the other failure cases.
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            zipFile.close();
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG,"Unable to load bitmap "+e.getClass().getSimpleName()+" - "+e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Unlike the other readers, this throws to its caller, and setCasebookFile catches and logs
     * those failures; a missing notes.json returns null instead.
     */
    private JSONArray extractNotes(File file) throws Exception {
        ZipFile zipFile = new ZipFile(file);
        ZipEntry entry = zipFile.getEntry("notes.json");
        if (entry == null) {
            zipFile.close();
            return null;
        }
        StringBuilder sb = new StringBuilder();
        InputStream is = zipFile.getInputStream(entry);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8096);
        try {
            while (reader.ready()) {
                sb.append(reader.readLine());
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        reader.close();
        is.close();
        zipFile.close();
        // Text gathered before a read error is still parsed here; the JSONArray constructor throws
        // if it is not a complete array.
        return new JSONArray(sb.toString());
    }

}
