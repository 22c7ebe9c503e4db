/*
 * Connects a casebook to its scripts. It owns a ScriptEngine and passes itself in as the host
 * object. It loads every .js file under the casebook's script directory. It forwards form and
 * field events by calling the handler functions those elements name. It also serves host calls
 * that read or change fields, picklists and form visibility. Fields are found with FieldSelector,
 * and writes go to the Field registered for that qualified name when one exists. setCasebook must
 * come before loadScripts. registerField and unregisterFields follow fields as they are bound and
 * released.
 */
package com.brivorix.formengine;

import android.util.Log;

import com.brivorix.formengine.fields.FormField;
import com.brivorix.jsonwrappers.Casebook;
import com.brivorix.jsonwrappers.CasebookItem;
import com.brivorix.jsonwrappers.Field;
import com.brivorix.jsonwrappers.Form;
import com.brivorix.jsonwrappers.IFieldReference;
import com.brivorix.jsonwrappers.NativeFieldReference;
import com.brivorix.provider.models.PicklistValues;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

/**
 * Entry point into the casebook for script files. Also implements the {@link ScriptHost} javascript
 * interface.
 */
public class ScriptHandler implements ScriptHost {

    private static final String TAG = ScriptHandler.class.getSimpleName();

    /**
     * Must be set before loadScripts or any host call, since every lookup searches it.
     */
    private Casebook casebook                   = null;
    private ScriptEngine scriptEngine           = null;

    /**
     * Maps a field qualified name in a {@link Form} object to a {@link Field} object in
     * this script's {@link Casebook} object. See {@link #registerField} for node additions.
     */
    private HashMap<String, Field> fieldMap = new HashMap<String, Field>();

    /**
     * The engine is created here but not initialized; loadScripts calls init.
     */
    public ScriptHandler() {
        this.scriptEngine = new ScriptEngine();
    }

    /**
     * @param casebook
     */
    public void setCasebook(Casebook casebook) {

        this.casebook = casebook;

        // Clear the field map since a new Casebook object is being bound
        fieldMap.clear();
    }

    /**
     * Initializes the engine, loads all .js files below the casebook's script directory and then
     * notifies the scripts via onLoad.
     */
    public void loadScripts() {

        try {
            // init runs on every call, replacing the scope, so functions from an earlier load are
            // no longer defined.
            scriptEngine.init(this);

            // And load form scripts
            if( new File( casebook.getScriptDir() ).exists() ) {
                // Searches subdirectories too, because the recursive flag is true. Files load in
                // the order the collection yields them, with no sorting applied.
                Collection<File> scriptFiles = FileUtils.listFiles( new File( casebook.getScriptDir() ), new String[]{ "js" }, true );
                for( File scriptFile : scriptFiles ) {
                    scriptEngine.loadScript( scriptFile.getAbsolutePath() );
                }
            }
        } catch (Exception e) {
            // A failure stops loading the remaining files but still falls through to handleOnLoad.
            Log.w(TAG, e);
        }

        // Notify scripts of onload (i.e., casebook load, ready for user)
        handleOnLoad();
    }

    /**
     * Adds a record to the cache.
     * @param key       The qualified name of the node that {@code field} wraps.
     * @param field     FormField object representing the view and field object in the form.
     */
    public void registerField(String key,  FormField field) throws Exception {

        Field f = field.getField();
        // The first registration of a key stays in the map. Every call still sets the observer and
        // installs listeners on the Field it was given.
        if (fieldMap.containsKey(key) == false)
            fieldMap.put(key, f);
        f.setObserver(field);

        // Install event listeners
        if (f.hasEvents())
            field.installEventListeners(this);
    }

    public void unregisterFields(String path) {

        // The trailing delimiter makes the match whole-component: "form1" removes form1:a but not
        // form10:a.
        path = path + FieldSelector.pathDelimiter;

        // Remove every field below the given path
        for (Iterator<String> it = fieldMap.keySet().iterator(); it.hasNext(); ) {
            // Removes through the iterator, since removing from the map directly during iteration
            // throws ConcurrentModificationException.
            if (it.next().startsWith(path))
                it.remove();
        }
    }

    public void handleOnLoad() {

        // Call Script.onLoad if the scripts define it
        String js = "if (Script.onLoad !== undefined) { Script.onLoad(); } else { host.log('Script.onLoad is undefined; not calling'); }";
        scriptEngine.execJavascript(js);
    }

    public void handleOnFormInflating(Form form) {

        // Execute the scripts onFormInflating event handler function
        String handler = form.getOnFormInflating();
        // Forms without this handler are skipped. The handler name is called with no arguments.
        if (handler != null)
            scriptEngine.callFunction(handler);
    }

    public void handleOnFormInflated(Form form) {

        // Execute the scripts onFormInflated event handler function
        String handler = form.getOnFormInflated();
        if (handler != null) {
            scriptEngine.callFunction(handler);
        }
    }

    public void handleOnFormDestroy(Form form) {

        // Execute the scripts onFormDestroy event handler function
        String handler = form.getOnFormDestroy();
        if (handler != null)
            scriptEngine.callFunction(handler);
    }

    public void handleOnBlur(FormField ff) throws Exception {

        // The field's JSON string is the only argument, as in handler(<json>). Unlike the form
        // events, a missing handler name is not filtered out here.
        String handler = ff.getField().getOnBlur();
        String json = ff.getJsonString();
        scriptEngine.callFunction(handler, json);
    }

    public void handleOnChange(FormField ff) throws Exception {

        Log.i(TAG, "handlOnChange");
        // Passes the JSON string the same way as handleOnBlur, with no check on the handler name.
        String handler = ff.getField().getOnChange();
        String json = ff.getJsonString();
        scriptEngine.callFunction(handler, json);
    }

    // -- ScriptHost interface implementation

    /**
     * Returns a copy of a field's JSON node.
     * @param fieldRef  Javascript object resolving to a field path
     * @return Parsed copy of the field JSON or an empty object if the field could not be found or
     *         an exception was thrown.
     */
    @Override
    public NativeObject getField(NativeObject fieldRef) {

        // Starts as an empty object, so a field that is missing or cannot be looked up still
        // returns {} to the script, not null.
        JSONObject json = new JSONObject();
        FieldSelector selector = new FieldSelector( casebook, new NativeFieldReference( fieldRef ) );
        try {
            Field field = selector.getFirst();
            if (field != null)
                json = field.getJson();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        // Parses a new script object from JSON text. Script edits to it never reach the field, so
        // changes must go through the setter host calls.
        return scriptEngine.parseJSON(json.toString());
    }

    /**
     * Returns a list of copies of field JSON objects.
     * @param fieldRef  Javascript object resolving to a field path
     * @return Array of parsed field objects; empty if no field could be found or an exception
     *         was thrown.
     */
    @Override
    public NativeArray getFields(NativeObject fieldRef) {

        return getFields(fieldRef, -1);
    }

    /**
     * limit follows FieldSelector.get: zero or less returns every match.
     */
    @Override
    public NativeArray getFields(NativeObject fieldRef, int limit) {

        NativeArray result = new NativeArray(0);
        FieldSelector selector = new FieldSelector( casebook, new NativeFieldReference( fieldRef ) );
        try {
            for (Field field : selector.get(limit))
            {
                NativeObject obj = scriptEngine.parseJSON( field.getJson().toString() );
                // Putting at index result.size() appends, growing the array by one element per
                // field.
                result.put( result.size(), result, obj);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return result;
    }

    /**
     * Sets a field's JSON key-value pair.
     * @param fieldRef  Javascript object resolving to a field path.
     * @param key     Key to set to {@code value}
     * @param value   New value
     */
    @Override
    public void setFieldKeyValue(NativeObject fieldRef, String key, String value) {

        try {

            // locateTargetField prefers the registered Field for that qualified name, the one
            // whose FormField observer was set in registerField.
            Field field = locateTargetField( new NativeFieldReference( fieldRef ) );
            if (field != null) {

                Log.i(TAG, key + "=" + value);
                // putOpt skips the write when the key or the value is null, and otherwise stores
                // the value as a string.
                field.getJson().putOpt( key, value );
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public void setFieldValue(NativeObject fieldRef, String value) {

        try {

            Field field = locateTargetField( new NativeFieldReference( fieldRef ) );
            if (field != null) {
                field.setValue(value);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public void showField(NativeObject fieldRef, boolean visible) {

        try {
            Field field = locateTargetField( new NativeFieldReference( fieldRef ) );
            if (field != null)
                field.setVisible(visible);

        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public void enableField(NativeObject fieldRef, boolean enabled) {

        try {

            Field field = locateTargetField( new NativeFieldReference( fieldRef ) );
            if (field != null)
                field.setEnabled(enabled);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public void invalidateField(NativeObject fieldRef) {

        try {

            Field field = locateTargetField( new NativeFieldReference( fieldRef ) );
            if (field != null) {
                field.invalidate();
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public void createPicklistTable(String tableName) {

        PicklistValues picklistValues = FormEngine.getInstance().getPicklistValues();
        picklistValues.createPicklistTable(tableName);
    }

    @Override
    public void setPicklistValues( String tableName, NativeArray data ) {

        PicklistValues picklistValues = FormEngine.getInstance().getPicklistValues();
        try {
            picklistValues.beginTransaction();
            // cleared inside the transaction, so a failed fill keeps the old values
            picklistValues.clearPicklistValues( tableName );
            for (int i = 0; i < data.size(); i++) {
                // Each entry must be a script array of two or three strings, and a missing third
                // element is passed as null. A bad entry throws a cast or index error, which is
                // caught before setTransactionSuccessful runs.
                NativeArray valuePair = (NativeArray) data.get(i);
                picklistValues.addPicklistValue(tableName,
                        ((CharSequence)valuePair.get(0)).toString(),
                        ((CharSequence)valuePair.get(1)).toString(),
                        ( valuePair.size() == 3 ) ? ((CharSequence)valuePair.get(2)).toString() : null);
            }
            picklistValues.setTransactionSuccessful();
        } catch (Exception e) {
            Log.w(TAG, e);
        } finally {
            // Runs on every path, matching the beginTransaction call.
            picklistValues.endTransaction();
        }
    }

    @Override
    public void showForm(String formName, boolean shown) {

        try {
            // Every item with that name is changed. One notification carrying both change flags
            // follows the loop, rather than one per item.
            for (CasebookItem item : casebook.findCasebookItemsByName(formName))
                    item.setHidden( !shown );
            casebook.notifyDataSetChanged(Casebook.CHANGE_ITEMS_VISIBLE | Casebook.CHANGE_ITEMS_INVALIDATED);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Reads an Android system property.
     * @param prop
     * @param defValue
     * @return The property value, or {@code defValue} if it could not be read.
     */
    @Override
    public String getSystemProperty(String prop, String defValue) {

        try {
            // Reflection is required because SystemProperties is a hidden API
            return (String) Class.forName("android.os.SystemProperties")
                    .getDeclaredMethod("get", String.class, String.class)
                    .invoke(null, prop, defValue);

        } catch (Exception e) {
            Log.w(TAG, e);
            return defValue;
        }
    }

    @Override
    public void log(String message) {

        Log.i(TAG, message);
    }

    /**
     * If {@code fieldRef} resolves to a {@link Field} object bound to the {@link Form} tree,
     * Its copy in the map is returned.
     * @param fieldRef
     * @return  Field object. If the field was not found in the map, the Field object that was
     *          referenced is returned.
     * @throws  Exception
     */
    private Field locateTargetField(IFieldReference fieldRef) throws Exception {

        // Takes the first match, then swaps in the Field registered under the same qualified name
        // if there is one. It returns null only when nothing matched.
        Field field = new FieldSelector( casebook, fieldRef ).getFirst();
        return ( field != null && fieldMap.containsKey( field.getQualifiedName() ) ) ?
                fieldMap.get( field.getQualifiedName() ) :
                field;
    }

}
