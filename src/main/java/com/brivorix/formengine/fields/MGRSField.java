/*
 * Form field for a grid reference split across four text views: gzd, sqId, easting and northing.
 * Its value is a JSON object string. setValue parses it, stores it as the Field's value_object and
 * fills each view from its key, and getValue returns value_object serialized.
 * installOnChangeListener puts a watcher on each view that runs the change script when that view's
 * trimmed text differs from the last text it saw; the watchers do not write typed text into
 * value_object. Blur and click requests throw an Exception.
 */
package com.brivorix.formengine.fields;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.formengine.ScriptHandler;

import org.json.JSONObject;

public class MGRSField extends FormField {
    /**
     * One instance per view, each with its own currentString, so an edit in one view is compared
     * only against that view's earlier text.
     */
    private class MyTextWatcher implements TextWatcher {


        private FormField field = null;
        private ScriptHandler handler = null;
        private String fieldName = null;
        private String currentString = null;


        public MyTextWatcher(FormField field, ScriptHandler handler, String currentValue) {
            this.field = field;
            this.handler = handler;

            if(currentValue == null)
                currentValue = "";

            currentString = currentValue;
        }


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if(s == null)
                s = "";

            // Because the text is trimmed, adding or removing surrounding spaces does not count as
            // a change on its own.
            String newString = s.toString().trim();

            // If the string has, in fact, changed.
            if(!newString.equals(currentString)) {
                currentString = newString;

                try {
                    handler.handleOnChange(field);
                }
                catch(Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    public MGRSField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MGRSField(Context context) {
        super(context);
    }

    @Override
    public void installOnBlurListener(ScriptHandler handler) throws Exception {
        throw new Exception("Not yet implemented.");
    }

    @Override
    public void installOnChangeListener(ScriptHandler handler) throws Exception {
        // Watches the four MGRS views, each with its own watcher and its own last text.
        TextView gzdView = (TextView)findViewById(R.id.gzd);
        TextView sqView = (TextView)findViewById(R.id.sqId);
        TextView eastingView = (TextView)findViewById(R.id.easting);
        TextView northingView = (TextView)findViewById(R.id.northing);

        String gzd = gzdView.getText().toString();
        String sqid = sqView.getText().toString();

        MyTextWatcher gzdTextWatcher = new MyTextWatcher(this, handler, gzd);
        MyTextWatcher sqTextWatcher = new MyTextWatcher(this, handler, sqid);

        gzdView.addTextChangedListener(gzdTextWatcher);
        sqView.addTextChangedListener(sqTextWatcher);
        eastingView.addTextChangedListener(new MyTextWatcher(this, handler, eastingView.getText().toString()));
        northingView.addTextChangedListener(new MyTextWatcher(this, handler, northingView.getText().toString()));
    }

    public void installOnClickListener(ScriptHandler handler) throws Exception {
        throw new Exception("Not yet implemented.");
    }

    @Override
    public String getValue() throws Exception {
        // Throws if setField was never called or if the Field JSON has no value_object object.
        JSONObject jsonObject = getField().getJson().getJSONObject("value_object");

        return jsonObject.toString();
    }

    @Override
    public void setValue(String value) throws Exception {
        // Throws JSONException for text that is not a JSON object, before anything is stored or
        // shown.
        JSONObject jsonObject = new JSONObject(value);

        getField().getJson().put("value_object",jsonObject);

        // Once watchers are installed, each setText below whose trimmed text differs from that
        // view's last text runs the change script.
        final TextView gzdView = (TextView)findViewById(R.id.gzd);
        final TextView sqView = (TextView)findViewById(R.id.sqId);
        final TextView eastingView = (TextView)findViewById(R.id.easting);
        final TextView northingView = (TextView)findViewById(R.id.northing);

        // Missing keys become empty text. Example: {"gzd":"A","easting":"1"} shows "A" in gzd and
        // "1" in easting and clears sqId and northing. The square id key is sq_id, while the view
        // id is sqId.
        gzdView.setText(jsonObject.optString("gzd", ""));
        sqView.setText(jsonObject.optString("sq_id", ""));
        eastingView.setText(jsonObject.optString("easting", ""));
        northingView.setText(jsonObject.optString("northing", ""));
    }
}
