/*
 * Turns a field reference into a qualified path and returns the fields whose qualified names match
 * it. A reference with no context is used as it stands. Otherwise its colon-separated components
 * are applied to the context path, or to thisField when the context is the "this" keyword. The
 * first path component names the form to search. Every JSON object of type "field" in that form is
 * then tested against the path, compiled as a regular expression. get does all the work, and
 * getAll and getFirst only choose its limit.
 */
package com.brivorix.formengine;

import android.util.Log;

import com.brivorix.Utilities;
import com.brivorix.jsonwrappers.Casebook;
import com.brivorix.jsonwrappers.Field;
import com.brivorix.jsonwrappers.Form;
import com.brivorix.jsonwrappers.IFieldReference;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for finding fields in a casebook. Fields can be specified using a single qualified
 * name or a relative pathname resolved and expanded at runtime. The search can be limited to a
 * specific number of results.
 *
 * This class utilizes {@link IFieldReference} to provide a consistent interface to field referencing.
 */
public class FieldSelector {

    /**
     * Separates the components of a qualified path such as form:section:field. It is used here to
     * split references and find the form name, and by other classes for matching by prefix.
     */
    public static final String pathDelimiter = ":";

    private static final String TAG = FieldSelector.class.getSimpleName();

    /**
     * Useful keywords
     */
    public interface Keywords {

        String parent       = "parent";
        String thisField    = "this";
    }

    private Casebook casebook               = null;
    private IFieldReference ref             = null;
    /**
     * Read only when the reference context is the "this" keyword. In every other case it may stay
     * null.
     */
    private String thisField                = null;

    /**
     * @param   casebook    Casebook to search within.
     * @param   ref         IFieldReference to form(s) or field(s).
     * @param   thisField   Name of the field being evaluated by the caller. Used when {@code ref}
     *                      contains a "this" keyword.
     */
    public FieldSelector(Casebook casebook, IFieldReference ref, String thisField) {
        this.casebook = casebook;
        this.ref = ref;
        this.thisField = thisField;
    }

    public FieldSelector(Casebook casebook, IFieldReference ref) {
        this(casebook, ref, null);
    }

    /**
     * Returns a list of Field objects that match the {@code ref} pass to the ctor.
     * @param   limit   Maximum number of fields to return
     * @return  A list of Field objects
     * @throws Exception
     */
    public List<Field> get(int limit) throws Exception {

        if (ref == null || ref.getRef() == null)
            throw new Exception("Invalid field reference (null)");

        /*
         * Resolve the reference to a full path:
         *   * no context: the reference is taken as the full path,
         *   * context "this": the reference path is appended to thisField,
         *   * any other context: the reference path is appended to the context.
         * A "parent" component removes the last component of the path.
         */
        String relative = null;
        // Cleared when there is no context. The reference is then the whole path, and no "parent"
        // keyword in it is processed.
        boolean relativeToContext = true;
        if (ref.getContext() == null) {
            // -- No context, the reference is the full path
            relative = ref.getRef();
            relativeToContext = false;
        } else if (ref.getContext().equals(Keywords.thisField)) {
            if (thisField == null)
                throw new Exception("Referenced 'this' in context without setting thisField");
            relative = thisField;
        } else {
            relative = ref.getContext();
        }

        if (relativeToContext) {
            // Append reference to relative context
            String[] path = ref.getRef().split(pathDelimiter);
            for (int i = 0; i < path.length; i++) {
                if (path[i].equals(Keywords.parent)) {
                    relative = relative.substring(0, relative.lastIndexOf(pathDelimiter));
                } else {
                    relative += pathDelimiter + path[i];
                }
            }
        }

        // Get the form name (first path component, or the whole path when it names only a form)
        int formEnd = relative.indexOf(pathDelimiter);
        // For form1:sec:f2 this gives form1. A path with no delimiter is used whole as the form
        // name.
        String formName = formEnd < 0 ? relative : relative.substring(0, formEnd);
        Form form = casebook.findFormByName(formName);
        if (form == null)
            throw new Exception("Failed to resolve form reference: " + formName + " in path " + relative);

        // Search the form for fields whose qualified name matches the resolved path
        final List<Field> fields = new ArrayList<Field>();
        // Only bracketed indexes are rewritten. Every other character of the path is used as
        // regular-expression text.
        final Pattern regex = compilePathRegex(relative);
        // The callback's return value decides whether the walk continues: true keeps searching and
        // false ends it.
        Utilities.searchJsonTree(form.getJsonObject(), "type", "field", null,
            new Utilities.JsonObjectListener() {
                @Override
                public boolean onObjectFound(JSONObject root) throws JSONException {
                    // Objects without a qualified_name are skipped rather than failing the search.
                    String qn = root.optString("qualified_name", null);
                    if (qn != null && regex.matcher(qn).matches()) {
                        // Match
                        Field f = new Field(root);
                        fields.add(f);
                        // A limit of zero or less never triggers this check, so every match is
                        // collected. With limit 1, the walk ends at the first match.
                        if (limit > 0 && fields.size() == limit)
                            return false;
                    }
                    // Keep searching
                    return true;
                }
            });

        // An empty result is only logged as a warning. Callers get an empty list, not an
        // exception.
        if (fields.size() == 0) {
            // Nothing matched the reference
            Log.w(TAG, "FieldSelector returned 0 results. ref: " + ref.getRef() + " context: " + ref.getContext());
        }
        return fields;
    }

    /**
     * Returns all fields that match the reference.
     * @return A list of Field objects.
     * @throws Exception
     */
    public List<Field> getAll() throws Exception {
        // -1 is below the positive limit the check in get requires, so the result is not capped.
        return get(-1);
    }

    /**
     * Returns the first field in a reference group.
     * @return A single Field. Null if no fields were found.
     * @throws Exception
     */
    public Field getFirst() throws Exception {
        List<Field> fields = get(1);
        if (fields.size() > 0)
            return fields.get(0);
        return null;
    }

    /**
     * The component comes first in the argument list but is appended after the path: ("f2",
     * "form1:sec") gives form1:sec:f2.
     */
    public static String appendComponentToPath(String component, String path) {
        return path + pathDelimiter + component;
    }

    /**
     * Builds an indexed name: ("form1:list", 3) gives form1:list[3], which compilePathRegex treats
     * as a literal index.
     */
    public static String formatIndexedItemName(String qn, int n) {
        return String.format("%s[%d]", qn, n);
    }

    // -- Private members

    /**
     * @param   path    String in the form of {@code form:section:field[n]}. An index {@code [n]}
     *                  matches literally, an empty index {@code []} matches any index.
     * @return  Compiled pattern or throws an exception.
     */
    private Pattern compilePathRegex(String path) throws Exception {

        // Escapes brackets around digits, so [2] matches the text "[2]" instead of acting as a
        // character class: f:list[2] becomes f:list\[2\].
        String pattern = path.replaceAll("\\[([\\d]+)\\]", "\\\\[$1\\\\]");
        // Turns empty brackets into a wildcard of one or more digits, so f:list[] matches
        // f:list[0], f:list[15] and so on.
        pattern = pattern.replaceAll("\\[\\]", "\\\\[[\\\\d]+\\\\]");
        return Pattern.compile(pattern);
    }

}
