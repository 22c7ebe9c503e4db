/*
 * Lists the calls that scripts can make on the object ScriptEngine.init publishes as host. Scripts
 * can read fields as script-side copies and change a field's attributes, value, visibility and
 * enabled state. They can also force a field to redraw, create and fill picklist tables, show or
 * hide forms, read system properties and write to the log. Each field argument is a script object
 * describing a reference, which ScriptHandler wraps and resolves with FieldSelector. Because
 * script code calls these methods directly, changing a signature changes the script-facing API.
 */
package com.brivorix.formengine;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

/**
 * Essential host functions for script manipulation provided to JavaScript evaluation engine.
 *
 * Implementation of this interface is required for the form engine. Implementations must be
 * injected into the {@link ScriptEngine} object with the name "host".
 */
public interface ScriptHost {

    /**
     * Injected name of the JS implementation of {@link ScriptHost}.
     */
    String interfaceName = "host";

    /**
     * Returns a field from the template as a JavaScript object.
     * @param fieldRef
     * @return Parsed representation of the field
     */
    NativeObject getField( NativeObject fieldRef );

    /**
     * Returns a list of fields
     * @param fieldRef
     * @return
     */
    NativeArray getFields( NativeObject fieldRef );

    /**
     * Same as getFields but capped at limit results. In ScriptHandler, a limit of zero or less
     * returns every match.
     */
    NativeArray getFields( NativeObject fieldRef, int limit );

    /**
     * Sets the key-value pair for a template field.
     * @param field Javascript object representing a reference to a field.
     * @param key   Field attribute key
     * @param value Value to set
     */
    void setFieldKeyValue( NativeObject field, String key, String value );

    /**
     * Manipulates the field value attribute.
     * @param fieldRef Javascript object representing a reference to a field.
     * @param value     New Value to set.
     */
    void setFieldValue( NativeObject fieldRef, String value );

    /**
     * Sets visibility status on a field.
     * @param fieldRef Javascript object representing a reference to a field.
     * @param visible	Whether the field is visible
     */
    void showField( NativeObject fieldRef, boolean visible );

    /**
     * Sets enabled or disabled the given field.
     *
     * @param fieldRef Javascript object representing a reference to a field.
     * @param enabled	State
     */
    void enableField( NativeObject fieldRef, boolean enabled );

    /**
     * Force a visual update on the field.
     *
     * @param fieldRef Javascript object representing a reference to a field.
     */
    void invalidateField( NativeObject fieldRef );

    /**
     * Instantiates a picklist table.
     * @param tableName The name of the table to create. Name can match a field's picklist table name.
     */
    void createPicklistTable( String tableName );

    /**
     * Replaces the contents of the picklist.
     * @param tableName The name of the table to modify. Name can match a field's picklist table name.
     * @param data The list of entries to insert in the picklist table. Each entry is an array of
     *             two or three strings.
    */
    void setPicklistValues( String tableName, NativeArray data );

    /**
     * Shows or hides the casebook items with the given name.
     * @param formName Name of the form(s)
     * @param shown Whether the forms are shown
     */
    void showForm( String formName, boolean shown );

    /**
     * Returns a system property's value.
     * @param prop  System property to read
     * @param defValue Value returned when the property was not found
     * @return String
     */
    String getSystemProperty( String prop, String defValue );

    /**
     * Writes an info message to the log.
     * @param msg  Message to log. There are no controls around the content of the message.
     */
    void log( String msg );
}
