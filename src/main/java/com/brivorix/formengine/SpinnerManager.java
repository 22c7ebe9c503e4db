/*
 * Keeps two lookups for spinner fields: qualified name to spinner, and a parent's qualified name
 * to its child spinners in the order they were registered. startManaging adds to both.
 * stopManaging drops every entry whose key begins with a form's name and the delimiter, calling
 * cleanUp on each spinner it removes.
 */
package com.brivorix.formengine;

import com.brivorix.formengine.fields.SpinnerField;
import com.brivorix.jsonwrappers.Form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Tracks SpinnerFields by qualified name, and child spinners by the qualified name of the
 * spinner they depend on.
 */
public class SpinnerManager {

    private HashMap<String, SpinnerField> map = new HashMap<String, SpinnerField>();
    private HashMap<String, List<SpinnerField>> childMap = new HashMap<String, List<SpinnerField>>();

    public void startManaging(SpinnerField spinner, String qualifiedName, String parentQualifiedName) {

        // Registering a name again replaces its map entry, but a child is appended to its parent's
        // list on every call.
        map.put(qualifiedName, spinner);
        if (spinner.isChild()) {
            List<SpinnerField> siblings = childMap.get(parentQualifiedName);
            if (siblings == null) {
                siblings = new ArrayList<SpinnerField>();
                childMap.put(parentQualifiedName, siblings);
            }
            siblings.add(spinner);
        }
    }

    public void stopManaging(Form form) {

        // Remove managed fields by name prefix, which is the name of the form and the delimiter
        for (Iterator<Map.Entry<String, SpinnerField>> iter = map.entrySet().iterator(); iter.hasNext();) {

            Map.Entry<String, SpinnerField> entry = iter.next();
            // The delimiter in the prefix keeps form "a" from matching the fields of form "ab".
            if (entry.getKey().startsWith(form.getName() + FieldSelector.pathDelimiter)) {
                entry.getValue().cleanUp();
                iter.remove();
            }
        }

        // Remove child lookup maps that start with the form name and the delimiter
        for (Iterator<Map.Entry<String, List<SpinnerField>>> iter = childMap.entrySet().iterator(); iter.hasNext();) {

            Map.Entry<String, List<SpinnerField>> entry = iter.next();
            if (entry.getKey().startsWith(form.getName() + FieldSelector.pathDelimiter))
                iter.remove();
        }
    }

    public SpinnerField get(String qualifiedName) {

        return map.get(qualifiedName);
    }

    public List<SpinnerField> getChildren(String qualifiedName) {

        // Returns null, not an empty list, when no children were registered under that name.
        return childMap.get(qualifiedName);
    }
}
