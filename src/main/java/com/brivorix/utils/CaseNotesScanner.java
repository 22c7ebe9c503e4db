/*
 * Collects the form fields that carry a case_notes entry and renders them as one sorted JSON array
 * string. parseForm can be called for several forms, adding one note object per matching field;
 * each note holds field_type, the whole field object, a priority, a label and a value. toString
 * sorts the gathered notes by priority and then label before printing them. The isSorted flag
 * links the two, so repeated toString calls skip sorting until another note is added.
 */
package com.brivorix.utils;

import android.util.Log;

import com.brivorix.Utilities;
import com.brivorix.jsonwrappers.Form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class CaseNotesScanner
{
    private static final String TAG = CaseNotesScanner.class.getSimpleName();

    private boolean isSorted = false;
    private ArrayList<JSONObject> caseNotes = new ArrayList<JSONObject>();


    public CaseNotesScanner()
    {
    }


    public void parseForm(Form form) throws JSONException
    {
        Utilities.searchJsonTree(form.getJsonObject(), "case_notes", null, null, new Utilities.JsonObjectListener()
        {
            public boolean onObjectFound(JSONObject jsonObject) throws JSONException
            {
                try
                {
                    // opt gives null only when the key is absent; such a match adds no note, and
                    // true is returned as in every other case.
                    Object object = jsonObject.opt("case_notes");

                    if(object==null)
                        return true;

                    JSONObject curCaseNote = new JSONObject();
                    curCaseNote.put("field_type", jsonObject.optString("field_type"));
                    curCaseNote.put("field", jsonObject);

                    if(object instanceof JSONObject)
                    {
                        JSONObject caseNotesJson = (JSONObject) object;

                        if(caseNotesJson.has("priority"))
                            curCaseNote.put("priority", caseNotesJson.getInt("priority"));
                        else
                            curCaseNote.put("priority", Integer.MAX_VALUE);

                        if(caseNotesJson.has("label"))
                            curCaseNote.put("label", caseNotesJson.getString("label"));
                        else
                            curCaseNote.put("label", jsonObject.getString("label"));

                        curCaseNote.put("value", jsonObject.optString("value"));
                    }
                    else
                    {
                        // A case_notes value that is not an object is read as the priority itself:
                        // 2 gives priority 2, while a value getInt cannot convert, such as true,
                        // falls back to Integer.MAX_VALUE and sorts last.
                        int priority;
                        try
                        {
                            priority = jsonObject.getInt("case_notes");
                        }
                        catch(Exception e)
                        {
                            priority = Integer.MAX_VALUE;
                        }

                        curCaseNote.put("priority", priority);
                        // Unlike the object branch, label and value both use getString here, so a
                        // field missing either one throws, is only logged, and gets no note.
                        curCaseNote.put("label", jsonObject.getString("label"));
                        curCaseNote.put("value", jsonObject.getString("value"));
                    }

                    caseNotes.add(curCaseNote);
                    isSorted = false;
                }
                catch(Exception e)
                {
                    Log.e(TAG, "Exception", e);
                }

                return true;
            }
        });
    }


    public String toString()
    {
        if(!isSorted)
        {
            // Lower priority comes first and equal priorities are ordered by label, so notes with
            // priority 1 'B', 1 'A' and MAX_VALUE 'C' come out as A, B, C.
            Collections.sort(caseNotes, new Comparator<JSONObject>()
            {
                public int compare(JSONObject note1, JSONObject note2)
                {
                    if(note1.optInt("priority") == note2.optInt("priority"))
                        return note1.optString("label").compareTo(note2.optString("label"));
                    else
                        return Integer.compare(note1.optInt("priority"), note2.optInt("priority"));
                }
            });

            isSorted = true;
        }

        // ArrayList.toString joins each note's JSON text as "[{...}, {...}]", and every note
        // carries its full source field under "field".
        return caseNotes.toString();
    }
}
